/* Stand-in for the framework's SessionManagerFactory: a unit of work that holds no resources. */
package com.quabelix.util;

public final class SessionManagerFactory {
    private SessionManagerFactory() {
    }

    public static ISessionManager newInstance() {
        return new ISessionManager() {
            public void stop(Context context) {
                // the stand-in opens nothing that would have to be closed here
            }
        };
    }
}
