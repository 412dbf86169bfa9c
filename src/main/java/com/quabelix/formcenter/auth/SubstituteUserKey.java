package com.quabelix.formcenter.auth;

/**
 * Nomes dos parametros e atributos de sessao usados na escolha de usuarios substituidos.
 */
public enum SubstituteUserKey {
    SUBSTITUTED_USER_LIST("substitutedUserList"),
    AUTHENTICATED_USER("authenticatedUser"),
    SUBSTITUTED_USER_TYPE("substitutedUserType"),
    SUBSTITUTED_USER_ID("substitutedUserId"),
    JOINED_USER_CONFIRMATION("joinedUserConfirmation");

    private final String value;

    private SubstituteUserKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
