/*
 * An Event with no extra fields; both constructors simply defer to Event's.
 */
package com.gallerex.touch.Entity;

public class TripEvent extends Event {
    public TripEvent(int ID, int range, String title, String startDate, String endDate, String location, String description) {
        super(ID, range, title, startDate, endDate, location, description);
    }

    public TripEvent() {
    }
}
