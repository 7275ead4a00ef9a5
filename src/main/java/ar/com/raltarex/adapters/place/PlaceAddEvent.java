/*
 * Event posted when a place's add button is tapped, carrying the place it belongs to.
 */
package ar.com.raltarex.adapters.place;

import ar.com.raltarex.net.pojo.PlacePojo;

/**
 * Simple event class to notify there was a click on the add button of a place
 */
public class PlaceAddEvent {
    /**
     * The place is passed in as given and never replaced.
     */
    private final PlacePojo place;

    public PlaceAddEvent(final PlacePojo place) {
        this.place = place;
    }

    public PlacePojo getPlace() {
        return place;
    }

    @Override
    public String toString() {
        return "PlaceAddEvent{" +
                "place=" + place +
                '}';
    }
}
