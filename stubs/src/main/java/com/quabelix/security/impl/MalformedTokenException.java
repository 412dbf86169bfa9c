/* Stand-in for the framework's MalformedTokenException. */
package com.quabelix.security.impl;

public class MalformedTokenException extends Exception {
    public MalformedTokenException(String message) {
        super(message);
    }
}
