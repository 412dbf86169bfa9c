/* Stand-in for the framework's SecurityManagerProvider: one manager over a users file (see README). */
package com.quabelix.security;

import com.quabelix.security.impl.SecurityManagerImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class SecurityManagerProvider {
    /** Names the users file; without it the users.properties of the stand-ins is read. */
    public static final String USERS_FILE = "USERS_FILE";

    private static volatile SecurityManagerImpl instance;

    private SecurityManagerProvider() {
    }

    public static ISecurityManager getInstance() {
        return instance;
    }

    public static void load() throws IOException {
        String file = System.getProperty(USERS_FILE);
        Properties users = new Properties();
        try (InputStream in = file != null ? new FileInputStream(file)
                : SecurityManagerProvider.class.getResourceAsStream("/users.properties")) {
            users.load(in);
        }
        instance = new SecurityManagerImpl(users);
    }
}
