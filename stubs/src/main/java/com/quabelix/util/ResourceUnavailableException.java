/* Stand-in for the framework's ResourceUnavailableException. */
package com.quabelix.util;

public class ResourceUnavailableException extends RuntimeException {
    public ResourceUnavailableException(String message) {
        super(message);
    }
}
