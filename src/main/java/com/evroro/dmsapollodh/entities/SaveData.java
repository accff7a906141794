/*
 * Holds the state of the visit in progress as plain string fields filled through setters, so each
 * is null until set and nothing is checked or parsed. toString prints only lastActivity,
 * sessionNbr, cuscode and cpnyCode, so the name, class and project values never appear in its
 * text.
 */
package com.evroro.dmsapollodh.entities;

/**
 * The visit in progress (customer, session number, company), kept as JSON by SettingsMy.
 */
public class SaveData {

    private String lastActivity;
    private String sessionNbr;
    private String cuscode;
    private String name;
    private String cpnyCode;
    private String custClassCode;
    private String projectCode;
    private String projectType;

    public String getSessionNbr() {
        return sessionNbr;
    }

    public void setSessionNbr(String sessionNbr) {
        this.sessionNbr = sessionNbr;
    }

    public String getCuscode() {
        return cuscode;
    }

    public void setCuscode(String cuscode) {
        this.cuscode = cuscode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }

    public String getCustClassCode() {
        return custClassCode;
    }

    public void setCustClassCode(String custClassCode) {
        this.custClassCode = custClassCode;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    @Override
    public String toString() {
        // For example, with sessionNbr 12, cuscode C001, cpnyCode A and lastActivity never set,
        // this returns SaveData{lastActivity='null', sessionNbr='12', cuscode='C001',
        // cpnyCode='A'}.
        return "SaveData{lastActivity='" + lastActivity + "', sessionNbr='" + sessionNbr + "', cuscode='"
                + cuscode + "', cpnyCode='" + cpnyCode + "'}";
    }
}
