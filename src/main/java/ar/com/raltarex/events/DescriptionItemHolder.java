/*
 * Event object carrying a single DescriptionItem that is set once in the constructor.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.DescriptionItem;

public class DescriptionItemHolder {
	public final DescriptionItem descriptionItem;

	public DescriptionItemHolder(DescriptionItem descriptionItem) {
		this.descriptionItem = descriptionItem;
	}
}
