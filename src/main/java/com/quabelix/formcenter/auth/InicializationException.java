/*
 * Checked exception that either wraps another exception as its cause or carries a message.
 */
package com.quabelix.formcenter.auth;

public class InicializationException extends Exception {
    public InicializationException(Exception e) {
        super(e);
    }

    public InicializationException(String message) {
        super(message);
    }
}
