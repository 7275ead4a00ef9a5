/*
 * Wraps a list action to build display texts for it.
 */
package ar.com.raltarex.events;

import ar.com.raltarex.db.Intern;
import ar.com.raltarex.db.ListItem;

/**
 * Wrapper sobre las acciones.
 */
public class ActionWrapper {

    public final ListItem action;

    public ActionWrapper(ListItem action) {
        this.action = action;
    }

    /**
     * For INTERN actions the area number and extension are joined with no separator, e.g. 11 and
     * 204 give "11204"; other types use getActionDescription.
     */
    public String getDescription() {

        String description;
        switch (action.getType()) {
            case INTERN:
                Intern intern = (Intern) action;

                description = new StringBuilder()
                        .append(intern.getArea().getNumber())
                        .append(intern.getExtension())
                        .toString();
                break;

            default:
                description = action.getActionDescription();
                break;
        }

        return description;
    }

    /**
     * Joins the contact name and the action title with " - ", e.g. "Sales - Office".
     */
    public String getSubtitle() {
        return action.getActionContact().getName() + " - " + action.getActionTitle();
    }

    public ListItem getAction() {
        return action;
    }
}
