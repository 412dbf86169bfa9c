/* Stand-in for the framework's Context: one per HTTP session, reached through the request bound to the thread. */
package com.quabelix.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class Context {
    private static final String SESSION_KEY = Context.class.getName();
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    /**
     * The Context of the bound request's session; a request with no (valid) session gets a Context that is not kept.
     */
    public static Context current() {
        HttpServletRequest request = REQUEST.get();
        if (request == null) {
            throw new IllegalStateException("No request is bound to this thread.");
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return new Context();
        }
        synchronized (session) {
            Context context = (Context) session.getAttribute(SESSION_KEY);
            return context != null ? context : newFor(session);
        }
    }

    /** Puts a new Context in the session, replacing the one it had. */
    public static Context newFor(HttpSession session) {
        Context context = new Context();
        session.setAttribute(SESSION_KEY, context);
        return context;
    }

    /** Binds the request to the current thread and returns the request bound before. */
    public static HttpServletRequest bind(HttpServletRequest request) {
        HttpServletRequest previous = REQUEST.get();
        REQUEST.set(request);
        return previous;
    }

    public static void unbind(HttpServletRequest previous) {
        if (previous == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(previous);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The stand-in holds no pooled resources in a Context, so there is nothing to keep past a unit of work. */
    public void retainShareableResources() {
    }
}
