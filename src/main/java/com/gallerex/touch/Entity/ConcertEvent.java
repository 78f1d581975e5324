package com.gallerex.touch.Entity;

/**
 * Event with a singer name.
 */
public class ConcertEvent extends Event {
    private String singer;

    /**
     * Leaves every field null or zero.
     */
    public ConcertEvent() {
    }

    public String getSinger() {
        return singer;
    }
}
