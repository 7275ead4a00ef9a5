package ar.com.raltarex.views;

/**
 * Has no fields, so its type alone distinguishes it. WeatherView creates it when a refresh is
 * wanted while GPS is off, so the location settings are asked for first.
 */
public class LocationSettingsEvent {
}
