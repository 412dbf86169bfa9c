/* Stand-in for the framework's SubstituteUserType. */
package com.quabelix.security;

public enum SubstituteUserType {
    NONE,
    SINGLE,
    MULTIPLE
}
