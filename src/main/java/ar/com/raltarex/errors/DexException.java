/*
 * Checked exception type that can be created bare or with a message.
 */
package ar.com.raltarex.errors;

public class DexException extends Exception {
    public DexException() {}
    public DexException(String message) {super(message);}
}
