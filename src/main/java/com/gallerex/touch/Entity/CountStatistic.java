/*
 * Holds six integer counters: home, world, users, followers, followings and user reports. The
 * constructor sets all six together, and getters and setters read or replace them one at a time.
 * No field is derived from another. The fields are package-private, so code in the same package
 * can also read them directly.
 */
package com.gallerex.touch.Entity;

public class CountStatistic {
    int home_count;
    int world_count;
    int users_count;
    int followers_count;
    int followings_count;
    int user_reports_count;

    /**
     * All six parameters are int, so swapping two arguments still compiles but stores the counts
     * in the wrong fields.
     */
    public CountStatistic(int home_count, int world_count, int users_count, int followers_count, int followings_count, int user_reports_count) {
        this.home_count = home_count;
        this.world_count = world_count;
        this.users_count = users_count;
        this.followers_count = followers_count;
        this.followings_count = followings_count;
        this.user_reports_count = user_reports_count;
    }

    public int getHome_count() {
        return home_count;
    }

    public void setHome_count(int home_count) {
        this.home_count = home_count;
    }

    public int getWorld_count() {
        return world_count;
    }

    public void setWorld_count(int world_count) {
        this.world_count = world_count;
    }

    public int getUsers_count() {
        return users_count;
    }

    public void setUsers_count(int users_count) {
        this.users_count = users_count;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    public void setFollowers_count(int followers_count) {
        this.followers_count = followers_count;
    }

    public int getFollowings_count() {
        return followings_count;
    }

    public void setFollowings_count(int followings_count) {
        this.followings_count = followings_count;
    }

    public int getUser_reports_count() {
        return user_reports_count;
    }

    public void setUser_reports_count(int user_reports_count) {
        this.user_reports_count = user_reports_count;
    }
}
