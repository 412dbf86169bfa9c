/* Stand-in for the framework's FormcenterException. */
package com.quabelix.ui.core;

public class FormcenterException extends RuntimeException {
    public FormcenterException(String message) {
        super(message);
    }
}
