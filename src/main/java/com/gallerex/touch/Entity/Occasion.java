package com.gallerex.touch.Entity;

/**
 * A date's occasion. The title is null when the date has none.
 */
public class Occasion {
    private String title;

    public Occasion() {
    }

    public String getTitle() {
        return title;
    }
}
