/*
 * Shared request guard that the servlets call before any processing.
 */
package com.quabelix.formcenter.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletUtil {
    private ServletUtil() {

    }

    public static boolean checkUserAgent(HttpServletRequest request, HttpServletResponse response) {
        final String ua = request.getHeader("user-agent");
        // A missing User-Agent header, or one exactly equal to GbPlugin, gets status 406 with no
        // body and makes the method return false.
        if (ua == null || "GbPlugin".equals(ua)) {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return false;
        }
        return true;
    }
}
