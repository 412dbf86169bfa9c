/* Stand-in for the framework's renderer interface: each call writes its page or answer to the output. */
package com.quabelix.ui.core;

import java.io.OutputStream;

public interface IIOProcessor {
    void handleLoginRequest(IHttpRequestDescriptor request, OutputStream output, boolean informUser);

    void handleLoginAuthenticateError(IHttpRequestDescriptor request, OutputStream output);

    void handleQuestionForgottenPassword(IHttpRequestDescriptor request, OutputStream output);

    void handleChangePasswordRequest(IHttpRequestDescriptor request, OutputStream output);

    void handleSubstituteUser(IHttpRequestDescriptor request, OutputStream output);

    /** Writes the page that sends the browser on; true when it did. */
    boolean handleLoginStepFinish(IHttpRequestDescriptor request, OutputStream output);

    void handleError(IHttpRequestDescriptor request, OutputStream output);

    void handlePerspectiveOpening(IHttpRequestDescriptor request, OutputStream output);

    void handlePerspectiveBeforeClose(IHttpRequestDescriptor request, OutputStream output);

    /** true when the perspective was open and is now closed. */
    boolean handlePerspectiveClosing(IHttpRequestDescriptor request, OutputStream output);

    void handleDefaultInput(IHttpRequestDescriptor request, OutputStream output);

    void handleUpload(IHttpRequestDescriptor request, OutputStream output);

    void handleSessionDestruction();

    IResourceManager getResourceManager();
}
