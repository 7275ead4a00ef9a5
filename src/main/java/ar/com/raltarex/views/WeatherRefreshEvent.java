package ar.com.raltarex.views;

/**
 * Has no fields, so its type alone distinguishes it. WeatherView creates it when a refresh is
 * wanted.
 */
public class WeatherRefreshEvent {
}
