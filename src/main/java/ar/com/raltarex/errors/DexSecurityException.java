/*
 * Unchecked SecurityException subtype that can be created bare or with a detail message.
 */
package ar.com.raltarex.errors;

public class DexSecurityException extends SecurityException {
    public DexSecurityException() {}
    public DexSecurityException(String message) {super(message);}
}
