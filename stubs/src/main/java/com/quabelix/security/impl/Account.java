/*
 * Stand-in for the framework's stored user: one account of the users file, read from the properties
 * <name>.id, .password, .token, .mustChangePassword, .questions and .answers (split by |), .substitutes
 * (name:from:to, by commas), .periods (day[-day] HH:mm-HH:mm by commas, day 1 = Monday), .passwordExpires
 * and .perspectives (by commas).
 */
package com.quabelix.security.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

final class Account {
    final long id;
    final String name;
    final String token;
    final List<String> questions;
    final List<byte[]> answers = new ArrayList<byte[]>();
    final List<String> substitutes;
    final List<String> periods;
    final LocalDate passwordExpires;
    final List<String> perspectives;
    private volatile String password;
    private volatile boolean mustChangePassword;

    Account(String name, Properties users) {
        this.name = name;
        this.id = Long.parseLong(users.getProperty(name + ".id"));
        this.password = users.getProperty(name + ".password");
        this.token = users.getProperty(name + ".token");
        this.mustChangePassword = Boolean.parseBoolean(users.getProperty(name + ".mustChangePassword"));
        this.questions = list(users, name + ".questions", "|");
        List<String> plainAnswers = list(users, name + ".answers", "|");
        for (int i = 0; i < questions.size(); i++) {
            answers.add(G5BinaryHelper.encryptUserPassword(questions.get(i), plainAnswers.get(i).toUpperCase().trim()));
        }
        this.substitutes = list(users, name + ".substitutes", ",");
        this.periods = list(users, name + ".periods", ",");
        String expires = users.getProperty(name + ".passwordExpires");
        this.passwordExpires = expires == null ? null : LocalDate.parse(expires.trim());
        this.perspectives = list(users, name + ".perspectives", ",");
    }

    private static List<String> list(Properties users, String key, String separator) {
        String value = users.getProperty(key);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(Arrays.asList(StringUtils.stripAll(StringUtils.split(value, separator))));
    }

    boolean passwordMatches(String candidate) {
        return password != null && password.equals(candidate);
    }

    boolean mustChangePassword() {
        return mustChangePassword;
    }

    void changePassword(String newPassword) {
        password = newPassword;
        mustChangePassword = false;
    }

    /** The end of the week period that now lies in, or null when it lies in none. */
    LocalDateTime periodEnd(LocalDateTime now) {
        for (String period : periods) {
            String[] dayAndTime = period.split(" ");
            String[] days = dayAndTime[0].split("-");
            String[] times = dayAndTime[1].split("-");
            int day = now.getDayOfWeek();
            LocalTime start = LocalTime.parse(times[0]);
            LocalTime end = LocalTime.parse(times[1]);
            LocalTime time = now.toLocalTime();
            if (day >= Integer.parseInt(days[0]) && day <= Integer.parseInt(days[days.length - 1])
                    && !time.isBefore(start) && time.isBefore(end)) {
                return now.withFields(end);
            }
        }
        return null;
    }
}
