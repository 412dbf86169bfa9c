/* Stand-in for the framework's security manager, over the accounts of a users file (see Account). */
package com.quabelix.security.impl;

import com.quabelix.internal.IWritableSecurityManager;
import com.quabelix.security.AuthenticationType;
import com.quabelix.security.ISubstitutedUser;
import com.quabelix.security.IUser;
import com.quabelix.security.SecurityException;
import com.quabelix.security.SecurityException.ErrorCode;
import com.quabelix.security.SubstituteUserType;
import com.quabelix.util.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

public final class SecurityManagerImpl implements IWritableSecurityManager {
    /** NONE, SINGLE or MULTIPLE; NONE when unset. */
    public static final String SUBSTITUTE_TYPE = "SUBSTITUTE_TYPE";
    private static final String CURRENT_USER_KEY = "currentUser";
    private static final int PASSWORD_EXPIRING_DAYS = 7;

    private final Map<String, Account> accounts = new HashMap<String, Account>();

    /** The property "users" lists the account names, separated by commas. */
    public SecurityManagerImpl(Properties users) {
        for (String name : StringUtils.stripAll(StringUtils.split(users.getProperty("users", ""), ","))) {
            accounts.put(name, new Account(name, users));
        }
    }

    public IUser authenticate(String username, String password) throws SecurityException {
        Account account = accounts.get(username);
        if (account == null || !account.passwordMatches(password)) {
            throw new SecurityException(ErrorCode.INVALID_USERNAME_OR_PASSWORD);
        }
        if (account.mustChangePassword()) {
            throw new SecurityException(ErrorCode.USER_MUST_CHANGE_PASSWORD);
        }
        return new User(account, AuthenticationType.SENIOR);
    }

    public IUser authenticate(String token) throws SecurityException {
        Account account;
        try {
            account = accounts.get(TokenUtils.getUserName(token));
        } catch (MalformedTokenException e) {
            account = null;
        }
        if (account == null || !token.equals(account.token)) {
            throw new SecurityException(ErrorCode.INVALID_USERNAME_OR_PASSWORD);
        }
        return new User(account, AuthenticationType.TOKEN);
    }

    public IUser getUser(String username) {
        Account account = accounts.get(username);
        return account == null ? null : new User(account, null);
    }

    public List<String> getUserQuestions(IUser user) throws SecurityException {
        if (user.getQuestions().isEmpty()) {
            throw new SecurityException(ErrorCode.USER_WITHOUT_QUESTIONS);
        }
        return user.getQuestions();
    }

    public void logon(IUser user) {
        Context.current().put(CURRENT_USER_KEY, user);
    }

    public IUser getCurrentUser() {
        return (IUser) Context.current().get(CURRENT_USER_KEY);
    }

    public boolean checkWeekPeriod(IUser user, LocalDateTime now) throws SecurityException {
        Account account = ((User) user).account;
        if (account.periods.isEmpty()) {
            return false;
        }
        if (account.periodEnd(now) == null) {
            throw new SecurityException(ErrorCode.OUTSIDE_WEEK_PERIOD);
        }
        return true;
    }

    public String getWeekPeriodExpiringMessage(LocalDateTime now, int minutes) {
        LocalDateTime end = ((User) getCurrentUser()).account.periodEnd(now);
        if (end == null || now.plusMinutes(minutes).isBefore(end)) {
            return null;
        }
        return "O seu horário de acesso termina em " + Minutes.minutesBetween(now, end).getMinutes() + " minuto(s).";
    }

    public String getPasswordExpiringMessage(IUser user) {
        LocalDate expires = ((User) user).account.passwordExpires;
        if (expires == null) {
            return null;
        }
        int days = Days.daysBetween(LocalDate.now(), expires).getDays();
        return days < 0 || days > PASSWORD_EXPIRING_DAYS ? null : "A sua senha expira em " + days + " dia(s).";
    }

    public SubstituteUserType getSubstituteType() {
        return SubstituteUserType.valueOf(System.getProperty(SUBSTITUTE_TYPE, SubstituteUserType.NONE.name()));
    }

    public List<ISubstitutedUser> getSubstitutedUser(IUser user) {
        List<ISubstitutedUser> substituted = new ArrayList<ISubstitutedUser>();
        LocalDate today = LocalDate.now();
        for (String substitute : ((User) user).account.substitutes) {
            String[] fields = substitute.split(":");
            LocalDate start = LocalDate.parse(fields[1]);
            LocalDate end = LocalDate.parse(fields[2]);
            if (!today.isBefore(start) && !today.isAfter(end)) {
                substituted.add(new SubstitutedUser(getUser(fields[0]), start, end));
            }
        }
        return substituted;
    }
}
