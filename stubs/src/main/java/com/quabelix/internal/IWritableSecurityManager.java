/* Stand-in for the framework's writable security manager: substitutions. */
package com.quabelix.internal;

import com.quabelix.security.ISecurityManager;
import com.quabelix.security.ISubstitutedUser;
import com.quabelix.security.IUser;
import com.quabelix.security.SubstituteUserType;

import java.util.List;

public interface IWritableSecurityManager extends ISecurityManager {
    SubstituteUserType getSubstituteType();

    /** A new, modifiable list of the users this user may act for today. */
    List<ISubstitutedUser> getSubstitutedUser(IUser user);
}
