/* Stand-in for the framework's security manager. */
package com.quabelix.security;

import java.util.List;

import org.joda.time.LocalDateTime;

public interface ISecurityManager {
    IUser authenticate(String username, String password) throws SecurityException;

    IUser authenticate(String token) throws SecurityException;

    /** null when there is no such user. */
    IUser getUser(String username) throws SecurityException;

    List<String> getUserQuestions(IUser user) throws SecurityException;

    void logon(IUser user);

    IUser getCurrentUser();

    /** false: the user has no week periods; true: now lies in one; SecurityException: it lies in none. */
    boolean checkWeekPeriod(IUser user, LocalDateTime now) throws SecurityException;

    /** For the current user: null unless the period now lies in ends within that many minutes. */
    String getWeekPeriodExpiringMessage(LocalDateTime now, int minutes);

    /** null unless the user's password expires soon. */
    String getPasswordExpiringMessage(IUser user) throws SecurityException;
}
