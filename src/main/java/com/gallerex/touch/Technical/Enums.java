package com.gallerex.touch.Technical;

/**
 * Fixed choices shared by the screens. The constant names go to the server as they are (name()),
 * and the pickers list them in declaration order, so the order matters.
 */
public class Enums {

    /**
     * Who may see an item. The edit screens map PUBLIC to position 0 and anything else to 1.
     */
    public enum AccessType {
        PUBLIC,
        PRIVATE
    }

    /**
     * Meal of a restaurant event. The edit screen maps BREAKFAST to 0, LUNCH to 1 and anything
     * else to 2.
     */
    public enum MealMode {
        BREAKFAST,
        LUNCH,
        DINNER
    }

    /**
     * Kind of a report filed for another user; stored in the report's type and matched by name,
     * ignoring case.
     */
    public enum NotificationSendType {
        FOLLOW_REQUEST,
        ATTEND_NEWS,
        CAPACITY_NEWS,
        MESSAGE_NEWS,
        UPDATE_NEWS
    }
}
