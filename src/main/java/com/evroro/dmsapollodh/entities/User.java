/*
 * Gson fills the fields from the keys named in the annotations; apart from setPassword there are
 * no setters, so the rest comes only from parsed JSON. toString lists only userCode, name,
 * cpnyCode and siteCode, so the token, password, email and phone never appear in its text.
 */
package com.evroro.dmsapollodh.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in salesman, as the token endpoint answers it (Gson) and as SettingsMy keeps it.
 */
public class User {

    /**
     * accessToken uses the lower-case access_token key, unlike the capitalised keys of the other
     * fields.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("UserCode")
    private String userCode;

    @SerializedName("Name")
    private String name;

    @SerializedName("Email")
    private String email;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("CpnyCode")
    private String cpnyCode;

    @SerializedName("CpnyName")
    private String cpnyName;

    @SerializedName("SiteCode")
    private String siteCode;

    @SerializedName("ProjectType")
    private String projectType;

    /**
     * password is mapped to the Password key like the other fields, so Gson reads it when the
     * answer has that key and writes it when this object is serialized.
     */
    @SerializedName("Password")
    private String password;

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getCpnyName() {
        return cpnyName;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public String getProjectType() {
        return projectType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "User{userCode='" + userCode + "', name='" + name + "', cpnyCode='" + cpnyCode
                + "', siteCode='" + siteCode + "'}";
    }
}
