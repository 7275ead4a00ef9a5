/*
 * Event wrapping either a list action or a selectable contact source, never both. Each constructor
 * sets the other field to null, so receivers tell the cases apart by null checks, and isFavorite
 * is only set by the contact form.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.ListItem;
import ar.com.raltarex.db.Selectable;

public class ActionOrContact {

    public final ListItem action;
    public final Selectable contactSource;
    public final boolean isFavorite;

    public ActionOrContact(ListItem action) {
        this.action = action;
        this.isFavorite = false;

        /*
         * No tiene contacto asociado.
         */
        this.contactSource = null;
    }

    public ActionOrContact(Selectable contact, boolean isFavorite) {
        this.contactSource = contact;
        this.isFavorite = isFavorite;

        /*
         * No tiene accion asociada.
         */
        this.action = null;
    }

}
