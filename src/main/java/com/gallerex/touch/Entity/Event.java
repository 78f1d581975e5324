/*
 * Base record for an event: ID, range, title, start and end strings, location and description.
 * Subclasses add their own fields. startDate is stored as given. getStartDate returns a
 * zero-padded copy, and isExpired compares the current time with the start. Implementing
 * Serializable lets instances go through Java serialization.
 */
package com.gallerex.touch.Entity;

import android.text.TextUtils;

import com.gallerex.touch.Technical.Setting;

import java.io.Serializable;
import java.util.Calendar;

public class Event implements Serializable {
    private int ID;
    private int range;
    private String title;
    private String startDate;
    private String endDate;
    private String location;
    private String description;

    public Event(int ID, int range, String title, String startDate, String endDate, String location, String description) {
        this.ID = ID;
        this.range = range;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
        this.location = location;
        this.description = description;
    }


    public Event() {
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStartDate() {
        // Expects "date time" separated by a space, with at least three '-' parts and two ':'
        // parts. Anything shorter throws ArrayIndexOutOfBoundsException, and a null startDate
        // throws NullPointerException.
        String first_part = startDate.split(" ")[0];
        String second_part = startDate.split(" ")[1];
        String[] date_split = first_part.split("-");
        String[] time_split = second_part.split(":");
        // Pads month, day, hour and minute to two digits; the year and any seconds part pass
        // through unchanged. For example, the time "9:5:30" becomes "09:05:30".
        date_split[1] = ((date_split[1].length() < 2) ? "0" : "") + date_split[1];
        date_split[2] = ((date_split[2].length() < 2) ? "0" : "") + date_split[2];
        time_split[0] = ((time_split[0].length() < 2) ? "0" : "") + time_split[0];
        time_split[1] = ((time_split[1].length() < 2) ? "0" : "") + time_split[1];
        return TextUtils.join("-", date_split) + " " + TextUtils.join(":", time_split);
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isExpired(Calendar currentTime) {
        // True only when currentTime is strictly after the start that Setting.getTime parses from
        // the raw startDate, so the exact start instant is not expired. endDate plays no part.
        return currentTime.getTime().after(Setting.getTime(this.startDate, true).getTime());
    }
}
