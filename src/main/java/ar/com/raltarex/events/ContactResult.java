/*
 * Event carrying one Contact; its constructor stores it and sets hasContact to false.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.Contact;

public class ContactResult {
	public final Contact contact;
	public final boolean hasContact;

	public ContactResult(Contact contact) {
		this.contact = contact;
		this.hasContact = false;
	}
}
