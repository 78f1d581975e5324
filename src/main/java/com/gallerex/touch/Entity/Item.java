package com.gallerex.touch.Entity;

import java.util.LinkedList;

/**
 * One posted event. The event itself is not held here: eventKey names its type ("cinema",
 * "concert", "conference", "restaurant" or "trip") and event holds its id as a decimal string,
 * which callers pass to the typed event scripts. addItem and loadItem mark the list's "add" row
 * and its loading row; neither is a real item.
 */
public class Item {
    private int ID;
    private String publisher;
    private String eventKey;
    private String event;
    private String image;
    private String accessType;
    private boolean special;
    private LinkedList<String> tags;
    private LinkedList<String> attenders;
    private int visitorNumber;
    private String broadcastMessage;
    private boolean addItem;
    private boolean loadItem;

    public Item() {
    }

    public int getID() {
        return ID;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getEvent() {
        return event;
    }

    /**
     * File name only; callers put the event images folder address in front of it.
     */
    public String getImage() {
        return image;
    }

    public String getAccessType() {
        return accessType;
    }

    public boolean isSpecial() {
        return special;
    }

    public LinkedList<String> getTags() {
        return tags;
    }

    public void setTags(LinkedList<String> tags) {
        this.tags = tags;
    }

    /**
     * Usernames of the users who joined.
     */
    public LinkedList<String> getAttenders() {
        return attenders;
    }

    public void setAttenders(LinkedList<String> attenders) {
        this.attenders = attenders;
    }

    public int getVisitorNumber() {
        return visitorNumber;
    }

    public String getBroadcastMessage() {
        return broadcastMessage;
    }

    public boolean isAddItem() {
        return addItem;
    }

    public boolean isLoadItem() {
        return loadItem;
    }

    public void setLoadItem(boolean loadItem) {
        this.loadItem = loadItem;
    }
}
