/* Stand-in for the framework's user. */
package com.quabelix.security;

import java.util.List;

public interface IUser {
    long getId();

    String getName();

    List<String> getQuestions();

    /** The answers as G5BinaryHelper.encryptUserPassword(question, answer) gives them. */
    List<byte[]> getAnswers();

    AuthenticationType getLastAuthenticationType();
}
