/*
 * Event object carrying a single AndroidContact that is set once in the constructor.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.AndroidContact;

public class AndroidContactHolder {
	public final AndroidContact androidContact;

	public AndroidContactHolder(AndroidContact androidContact) {
		this.androidContact = androidContact;
	}
}
