/* Stand-in for the framework's PerspectiveAccessDeniedException. */
package com.quabelix.ui.core;

public class PerspectiveAccessDeniedException extends FormcenterException {
    public PerspectiveAccessDeniedException(String message) {
        super(message);
    }
}
