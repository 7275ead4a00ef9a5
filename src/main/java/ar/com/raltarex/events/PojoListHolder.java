/*
 * Event holding a list of ForecastPojo items, stored as given and returned by getItems.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.net.pojo.ForecastPojo;

import java.util.List;

public class PojoListHolder {
	private final List<ForecastPojo> items;

	public PojoListHolder(List<ForecastPojo> items) {
		this.items = items;
	}

	public List<ForecastPojo> getItems() {
		return items;
	}
}
