/* Stand-in for the framework's substitution: a user another may act for, between two dates. */
package com.quabelix.security;

import org.joda.time.LocalDate;

public interface ISubstitutedUser {
    IUser getUser();

    LocalDate getDateStart();

    LocalDate getDateEnd();
}
