/*
 * Marks entities that expose a string object id.
 */
package ar.com.raltarex.db;

public interface HasObjectId {

	public String getObjectId();
	
}
