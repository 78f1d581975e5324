package com.gallerex.touch.Entity;

import java.util.LinkedList;

/**
 * A user's profile as the server sends it. The three lists hold usernames: followers and
 * followings are accepted links, and followings_queue holds the users this user asked to follow
 * who have not accepted yet. The lists can arrive as null, so callers set empty ones first.
 */
public class User {
    private String username;
    private String password;
    private String name;
    private String phoneNumber;
    private String picture;
    private String headerPicture;
    private String biography;
    private String pushID;
    private LinkedList<String> followers;
    private LinkedList<String> followings;
    private LinkedList<String> followings_queue;

    public User() {
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * File name only; callers put the images folder address in front of it.
     */
    public String getPicture() {
        return picture;
    }

    /**
     * File name only, like the picture. Null or empty when no header was uploaded.
     */
    public String getHeaderPicture() {
        return headerPicture;
    }

    public String getBiography() {
        return biography;
    }

    public String getPushID() {
        return pushID;
    }

    public LinkedList<String> getFollowers() {
        return followers;
    }

    public void setFollowers(LinkedList<String> followers) {
        this.followers = followers;
    }

    public LinkedList<String> getFollowings() {
        return followings;
    }

    public void setFollowings(LinkedList<String> followings) {
        this.followings = followings;
    }

    public LinkedList<String> getFollowings_queue() {
        return followings_queue;
    }

    public void setFollowings_queue(LinkedList<String> followings_queue) {
        this.followings_queue = followings_queue;
    }
}
