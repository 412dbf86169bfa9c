/* Stand-in for the framework's start-up listener: loads the sign-in stand-in's users file. */
package com.quabelix.http;

import com.quabelix.security.SecurityManagerProvider;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeniortoolsContextListener implements ServletContextListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SeniortoolsContextListener.class);
    private static volatile boolean serverStartedSuccessfully;

    public void contextInitialized(ServletContextEvent event) {
        try {
            SecurityManagerProvider.load();
            serverStartedSuccessfully = true;
        } catch (Exception e) {
            LOGGER.error("The framework did not start: " + e.getMessage(), e);
            serverStartedSuccessfully = false;
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
    }

    public static boolean getServerStartedSuccessfully() {
        return serverStartedSuccessfully;
    }
}
