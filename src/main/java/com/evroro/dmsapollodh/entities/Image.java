/*
 * Holds one photo's shoot id and type, file name, path, session time and sync flag, set once at
 * construction with no setters. The second constructor adds a position and hands the rest to the
 * first, so both build the same fields the same way.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A shop photo of a visit (a row of OutletPicsTracking, or a new capture not saved yet). id is
 * the TypeOfShoot ID, type that shoot type's Type, isSync "true" once the row was uploaded.
 */
public class Image {

    private String id;
    private String type;
    private String imageName;
    private String imagePath;
    private String sessionTime;
    /**
     * Kept as a string; compare it with equals, since == on strings tests identity.
     */
    private String isSync;
    /**
     * position is 0 unless the seven-argument constructor sets it.
     */
    private int position;

    public Image(String id, String type, String imageName, String imagePath, String sessionTime, String isSync) {
        this.id = id;
        this.type = type;
        this.imageName = imageName;
        this.imagePath = imagePath;
        this.sessionTime = sessionTime;
        this.isSync = isSync;
    }

    public Image(String id, String type, String imageName, String imagePath, String sessionTime, String isSync, int position) {
        this(id, type, imageName, imagePath, sessionTime, isSync);
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public String getIsSync() {
        return isSync;
    }
}
