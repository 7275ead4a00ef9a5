package ar.com.raltarex.events;

import ar.com.raltarex.db.Contact;

/**
 * Event pairing a contact with a title and text to show for it.
 */
public class ContactTexts {

    public final Contact contact;
    public final String title;
    public final String text;

    public ContactTexts(Contact contact, String title, String text) {
        this.contact = contact;
        this.title = title;
        this.text = text;
    }
}
