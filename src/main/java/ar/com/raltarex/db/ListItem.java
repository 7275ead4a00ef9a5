/*
 * List rows with children, one of four types and action details; rows compare with one another.
 */
package ar.com.raltarex.db;

import java.util.List;

public interface ListItem extends Comparable<ListItem> {

	public enum ListItemType {
		AREA, PHONE, INTERN, MESSAGE
	}
	
	int getHashedId();
	List<ListItem> getChildren();
	ListItemType getType();
	String getActionTitle();
	String getActionDescription();
	Contact getActionContact();
}
