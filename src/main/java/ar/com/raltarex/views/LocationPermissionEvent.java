/*
 * Empty EventBus marker that WeatherView posts when location permission should be requested.
 */
package ar.com.raltarex.views;

public class LocationPermissionEvent {
}
