/* Stand-in for the framework's FrameworkProperty: each setting is the Java system property of the same name. */
package com.quabelix;

public enum FrameworkProperty {
    TOKEN_ACTIVE,
    AUTH_USER,
    AUTH_PASSWORD,
    PROFILER_REMOTE_URL;

    public String get() {
        return System.getProperty(name());
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(get());
    }
}
