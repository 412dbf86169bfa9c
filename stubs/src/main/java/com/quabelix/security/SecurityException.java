/* Stand-in for the framework's SecurityException. */
package com.quabelix.security;

public class SecurityException extends Exception {

    public enum ErrorCode {
        INVALID_USERNAME_OR_PASSWORD("Usuário ou senha inválidos."),
        USER_MUST_CHANGE_PASSWORD("O usuário deve alterar a senha."),
        INVALID_USERNAME("Usuário inválido."),
        USER_WITHOUT_QUESTIONS("O usuário não tem perguntas cadastradas."),
        OUTSIDE_WEEK_PERIOD("Acesso fora do horário permitido.");

        private final String message;

        private ErrorCode(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final ErrorCode errorCode;

    public SecurityException(ErrorCode errorCode, String... args) {
        super(String.format(errorCode.getMessage(), (Object[]) args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
