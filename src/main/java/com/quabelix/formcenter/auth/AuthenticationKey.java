/*
 * Gives each sign-in request parameter one constant; getValue returns its literal name, which must
 * match the field names that the login pages and SignInTest send.
 */
package com.quabelix.formcenter.auth;

/**
 * Nomes dos parametros da requisicao usados no fluxo de autenticacao.
 */
public enum AuthenticationKey {
    USER_NAME("user"),
    PASSWORD("password"),
    TOKEN("token"),
    FORGOT_PASSWORD("forgotPassword"),
    CANCEL("cancel"),
    QUESTIONS_LIST("questionsList"),
    ANSWER("answer"),
    NEW_PASSWORD("newPassword"),
    CONFIRM_PASSWORD("confirmPassword");

    private final String value;

    private AuthenticationKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
