/* Stand-in for the framework's writable user: the users a signed-in user acts for. */
package com.quabelix.internal;

import com.quabelix.security.IUser;

import java.util.List;

public interface IWritableUser extends IUser {
    void setSubstitutedUsers(List<IUser> users);

    List<IUser> getSubstitutedUsers();
}
