/*
 * Event carrying a Service and an optional enabled flag; the boxed Boolean stays null in the
 * one-argument form.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.Service;

public class ServiceHolder {
	public final Service service;
	public final Boolean enabled;

	public ServiceHolder(Service service) {
		this.service = service;
		this.enabled = null;
	}

	public ServiceHolder(Service service, boolean enabled) {
		this.service = service;
		this.enabled = enabled;
	}
}
