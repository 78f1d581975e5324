/*
 * An Event with a meal mode string. The full constructor hands the shared fields to Event; the
 * no-argument one leaves every field unset until setters fill it.
 */
package com.gallerex.touch.Entity;

public class RestaurantEvent extends Event {
    private String mealMode;

    public RestaurantEvent(int ID, int range, String title, String startDate, String endDate, String location, String description, String mealMode) {
        super(ID, range, title, startDate, endDate, location, description);
        this.mealMode = mealMode;
    }

    public RestaurantEvent() {
    }

    public String getMealMode() {
        return mealMode;
    }

    public void setMealMode(String mealMode) {
        this.mealMode = mealMode;
    }
}
