/* Stand-in for the framework's RequestProperties: the parameters of an error page. */
package com.quabelix.ui.core;

public enum RequestProperties {
    TITLE,
    MESSAGE_TITLE,
    MESSAGE,
    STATUS_CODE
}
