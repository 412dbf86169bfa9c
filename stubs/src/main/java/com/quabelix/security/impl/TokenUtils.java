/* Stand-in for the framework's TokenUtils. A stand-in token reads "user:secret". */
package com.quabelix.security.impl;

public final class TokenUtils {
    private TokenUtils() {
    }

    public static String getUserName(String token) throws MalformedTokenException {
        int separator = token.indexOf(':');
        if (separator <= 0 || separator == token.length() - 1) {
            throw new MalformedTokenException("Token malformado.");
        }
        return token.substring(0, separator);
    }
}
