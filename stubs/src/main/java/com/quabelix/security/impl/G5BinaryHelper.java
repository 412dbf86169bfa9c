/* Stand-in for the framework's G5BinaryHelper: a SHA-256 digest of a question and its answer. */
package com.quabelix.security.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class G5BinaryHelper {
    private G5BinaryHelper() {
    }

    public static byte[] encryptUserPassword(String question, String answer) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(question.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            return digest.digest(answer.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
