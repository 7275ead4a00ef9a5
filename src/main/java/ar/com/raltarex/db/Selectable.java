/*
 * Items with a label and description whose selection flag can be set.
 */
package ar.com.raltarex.db;

public interface Selectable {

	String getLabel();

	String getDescription();

	void setSelected(Boolean selected);
	
}
