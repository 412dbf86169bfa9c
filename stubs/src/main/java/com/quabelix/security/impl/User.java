/* Stand-in for the framework's user: one sign-in's view of an account of the users file. */
package com.quabelix.security.impl;

import com.quabelix.internal.IWritableUser;
import com.quabelix.security.AuthenticationType;
import com.quabelix.security.IUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class User implements IWritableUser {
    final Account account;
    private final AuthenticationType authenticationType;
    private List<IUser> substitutedUsers = Collections.emptyList();

    User(Account account, AuthenticationType authenticationType) {
        this.account = account;
        this.authenticationType = authenticationType;
    }

    public long getId() {
        return account.id;
    }

    public String getName() {
        return account.name;
    }

    public List<String> getQuestions() {
        return account.questions;
    }

    public List<byte[]> getAnswers() {
        return account.answers;
    }

    public AuthenticationType getLastAuthenticationType() {
        return authenticationType;
    }

    public void setSubstitutedUsers(List<IUser> users) {
        substitutedUsers = new ArrayList<IUser>(users);
    }

    public List<IUser> getSubstitutedUsers() {
        return Collections.unmodifiableList(substitutedUsers);
    }

    /** Whether the account's perspectives list allows it; an account with no list may open any. */
    public boolean mayOpen(String perspective) {
        return account.perspectives.isEmpty() || account.perspectives.contains(perspective);
    }
}
