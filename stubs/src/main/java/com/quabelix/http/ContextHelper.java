/* Stand-in for the framework's ContextHelper. */
package com.quabelix.http;

import com.quabelix.util.Context;

import javax.servlet.http.HttpSession;

public final class ContextHelper {
    private ContextHelper() {
    }

    /** A fresh Context for the session; the request bound to the thread reaches it through that session. */
    public static void setUp(HttpSession session) {
        Context.newFor(session);
    }
}
