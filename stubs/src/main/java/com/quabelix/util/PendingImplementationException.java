/* Stand-in for the framework's PendingImplementationException. */
package com.quabelix.util;

public class PendingImplementationException extends RuntimeException {
    public PendingImplementationException() {
        super("Not implemented.");
    }
}
