/* Stand-in for the framework's unit of work on the current Context. */
package com.quabelix.util;

public interface ISessionManager {
    void stop(Context context);
}
