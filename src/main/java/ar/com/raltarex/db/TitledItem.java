/*
 * Items that expose a title and a subtitle.
 */
package ar.com.raltarex.db;

public interface TitledItem {

	String getTitle();
	String getSubtitle();
}
