package com.gallerex.touch.Entity;

/**
 * Event with a film name.
 */
public class CinemaEvent extends Event {
    private String filmName;

    /**
     * Leaves every field null or zero.
     */
    public CinemaEvent() {
    }

    public String getFilmName() {
        return filmName;
    }
}
