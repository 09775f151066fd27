package com.calderel.securedvault.business.clouds;

/**
 * Gives the one cloud the app talks to, created on first use.
 */
public class CloudFactory {
    private static ICloud instance;

    public static synchronized ICloud getInstance() {
        if (instance == null) {
            instance = new ApachePhpCloud();
        }
        return instance;
    }
}
