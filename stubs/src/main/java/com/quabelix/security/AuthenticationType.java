/* Stand-in for the framework's AuthenticationType: SENIOR is a sign-in with user and password. */
package com.quabelix.security;

public enum AuthenticationType {
    SENIOR,
    TOKEN
}
