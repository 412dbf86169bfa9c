/* Stand-in for the framework's HTTPErrorKind. */
package com.quabelix.containeradapter;

public enum HTTPErrorKind {
    SERVER_OVERLOADED,
    GENERIC
}
