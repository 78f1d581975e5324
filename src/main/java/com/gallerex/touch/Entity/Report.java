package com.gallerex.touch.Entity;

/**
 * One notification kept for a user. type is a NotificationSendType name; what value and subValue
 * hold depends on it. timeStamp reads "Y-M-D H:M:S".
 */
public class Report {
    private int id;
    private String value;
    private String subValue;
    private String type;
    private String picture_link;
    private String timeStamp;

    public Report() {
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getSubValue() {
        return subValue;
    }

    public String getType() {
        return type;
    }

    /**
     * A whole address, unlike the users' picture file names.
     */
    public String getPicture_link() {
        return picture_link;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
