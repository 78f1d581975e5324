/*
 * An Event that also carries a presenter name. The full constructor passes the shared fields up to
 * Event and keeps only presenter itself.
 */
package com.gallerex.touch.Entity;

public class ConferenceEvent extends Event {

    String presenter;

    public ConferenceEvent(int ID, int range, String title, String startDate, String endDate, String location, String description, String presenter) {
        super(ID, range, title, startDate, endDate, location, description);
        this.presenter = presenter;
    }


    /**
     * Leaves every Event field at its default, through Event's no-argument constructor.
     */
    public ConferenceEvent(String presenter) {
        this.presenter = presenter;
    }

    public String getPresenter() {
        return presenter;
    }

    public void setPresenter(String presenter) {
        this.presenter = presenter;
    }
}
