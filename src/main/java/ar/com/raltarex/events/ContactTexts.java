package ar.com.raltarex.events;

import ar.com.raltarex.db.Contact;

/**
 * Event pairing a contact with its notes and reference number.
 */
public class ContactTexts {

    public final Contact contact;
    public final String notes;
    public final String refNumber;

    public ContactTexts(Contact contact, String notes, String refNumber) {
        this.contact = contact;
        this.notes = notes;
        this.refNumber = refNumber;
    }
}
