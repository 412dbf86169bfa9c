/* Stand-in for the framework's substitution. */
package com.quabelix.security.impl;

import com.quabelix.security.ISubstitutedUser;
import com.quabelix.security.IUser;

import org.joda.time.LocalDate;

final class SubstitutedUser implements ISubstitutedUser {
    private final IUser user;
    private final LocalDate dateStart;
    private final LocalDate dateEnd;

    SubstitutedUser(IUser user, LocalDate dateStart, LocalDate dateEnd) {
        this.user = user;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
    }

    public IUser getUser() {
        return user;
    }

    public LocalDate getDateStart() {
        return dateStart;
    }

    public LocalDate getDateEnd() {
        return dateEnd;
    }
}
