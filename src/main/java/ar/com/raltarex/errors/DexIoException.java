/*
 * IOException subtype with only the default constructor, so it never carries a message.
 */
package ar.com.raltarex.errors;

import java.io.IOException;

public class DexIoException extends IOException {}
