/* Stand-in for the framework's ChangePasswordHelper: changes the password kept in memory. */
package com.quabelix.security.impl;

import com.quabelix.security.IUser;

public final class ChangePasswordHelper {
    private ChangePasswordHelper() {
    }

    /** Stores the new password and clears the user's must-change flag. */
    public static void changePassword(IUser user, String newPassword) {
        ((User) user).account.changePassword(newPassword);
    }
}
