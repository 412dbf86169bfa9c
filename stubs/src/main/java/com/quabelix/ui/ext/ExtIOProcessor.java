/*
 * Stand-in for the framework's renderer: writes each page as plain ISO-8859-1 HTML. Its forms post to the
 * URL they came from, and its resource manager serves "/" as the application page and every other path
 * from the folder renderer/ on the classpath (stubs/src/main/resources/renderer).
 */
package com.quabelix.ui.ext;

import com.google.gson.JsonObject;
import com.quabelix.internal.IWritableUser;
import com.quabelix.security.ISubstitutedUser;
import com.quabelix.security.IUser;
import com.quabelix.security.SecurityManagerProvider;
import com.quabelix.security.SubstituteUserType;
import com.quabelix.security.impl.User;
import com.quabelix.ui.core.FilterMessageList;
import com.quabelix.ui.core.FormcenterException;
import com.quabelix.ui.core.IHttpRequestDescriptor;
import com.quabelix.ui.core.IIOProcessor;
import com.quabelix.ui.core.IResourceManager;
import com.quabelix.ui.core.PerspectiveAccessDeniedException;
import com.quabelix.ui.core.RequestProperties;
import com.quabelix.ui.core.UploadFileDescriptor;
import com.quabelix.util.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class ExtIOProcessor implements IIOProcessor {
    private static final String CANCEL_LINK = "<p><a href=\"?cancel=true\">Cancelar</a></p>";

    private final Set<String> openPerspectives = Collections.synchronizedSet(new HashSet<String>());
    private final IResourceManager resourceManager = new RendererResources();

    /** The id names the session (or the error page) the renderer serves; the stand-in keeps nothing under it. */
    public ExtIOProcessor(String id) {
    }

    public void handleLoginRequest(IHttpRequestDescriptor request, OutputStream output, boolean informUser) {
        if (informUser) {
            write(output, "Informe seu usuário", form(field("Usuário", "user", "text"), "Continuar") + CANCEL_LINK);
        } else {
            writeLoginPage(output, null);
        }
    }

    public void handleLoginAuthenticateError(IHttpRequestDescriptor request, OutputStream output) {
        writeLoginPage(output, (String) request.getParameter("errorMessage"));
    }

    private static void writeLoginPage(OutputStream output, String error) {
        String fields = field("Usuário", "user", "text") + field("Senha", "password", "password");
        write(output, "Login", (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>")
                + form(fields, "Entrar") + "<p><a href=\"?forgotPassword=true\">Esqueci minha senha</a></p>");
    }

    @SuppressWarnings("unchecked")
    public void handleQuestionForgottenPassword(IHttpRequestDescriptor request, OutputStream output) {
        List<String> questions = (List<String>) request.getParameter("questionsList");
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < questions.size(); i++) {
            fields.append(field(questions.get(i), "answer" + i, "text"));
        }
        write(output, "Perguntas de segurança", form(fields.toString(), "Responder") + CANCEL_LINK);
    }

    public void handleChangePasswordRequest(IHttpRequestDescriptor request, OutputStream output) {
        String fields = field("Nova senha", "newPassword", "password")
                + field("Confirme a nova senha", "confirmPassword", "password");
        write(output, "Alterar senha", form(fields, "Alterar") + CANCEL_LINK);
    }

    @SuppressWarnings("unchecked")
    public void handleSubstituteUser(IHttpRequestDescriptor request, OutputStream output) {
        List<ISubstitutedUser> users = (List<ISubstitutedUser>) request.getParameter("substitutedUserList");
        boolean single = request.getParameter("substitutedUserType") == SubstituteUserType.SINGLE;
        StringBuilder fields = new StringBuilder("<ul>");
        for (ISubstitutedUser user : users) {
            String name = escape(user.getUser().getName());
            String period = user.getDateStart() == null ? "" : " (" + user.getDateStart() + " a " + user.getDateEnd() + ")";
            fields.append("<li>").append(single ? "<label><input type=\"radio\" name=\"substitutedUserId\" value=\""
                    + user.getUser().getId() + "\"> " + name + "</label>" : name).append(period).append("</li>");
        }
        fields.append("</ul>");
        if (!single) {
            fields.append("<input type=\"hidden\" name=\"joinedUserConfirmation\" value=\"true\">");
        }
        write(output, single ? "Escolha o usuário substituído" : "Usuários substituídos",
                form(fields.toString(), single ? "Entrar" : "Confirmar"));
    }

    public boolean handleLoginStepFinish(IHttpRequestDescriptor request, OutputStream output) {
        writeBytes(output, page("Continuar", "<meta http-equiv=\"refresh\" content=\"0\">", "<p><a href=\"\">Continuar</a></p>"));
        return true;
    }

    public void handleError(IHttpRequestDescriptor request, OutputStream output) {
        write(output, StringUtils.defaultIfEmpty((String) request.getParameter(RequestProperties.TITLE.name()), "Erro"),
                "<h2>" + escape(request.getParameter(RequestProperties.MESSAGE_TITLE.name())) + "</h2><p>"
                        + escape(request.getParameter(RequestProperties.MESSAGE.name())) + "</p><p>Status: "
                        + escape(request.getParameter(RequestProperties.STATUS_CODE.name())) + "</p>");
    }

    public void handlePerspectiveOpening(IHttpRequestDescriptor request, OutputStream output) {
        String perspective = perspective(request);
        IUser user = SecurityManagerProvider.getInstance().getCurrentUser();
        if (!((User) user).mayOpen(perspective)) {
            throw new PerspectiveAccessDeniedException("Acesso negado à perspectiva " + perspective + ".");
        }
        openPerspectives.add(perspective);
        StringBuilder body = new StringBuilder("<p>Usuário: ").append(escape(user.getName())).append("</p>");
        List<IUser> substituted = ((IWritableUser) user).getSubstitutedUsers();
        if (!substituted.isEmpty()) {
            body.append("<p>Substituindo:");
            for (IUser each : substituted) {
                body.append(' ').append(escape(each.getName()));
            }
            body.append("</p>");
        }
        FilterMessageList messages = (FilterMessageList) Context.current().get(FilterMessageList.FILTER_MESSAGE_LIST_KEY);
        if (messages != null) {
            for (String message : messages.takeMessages()) {
                body.append("<p class=\"message\">").append(escape(message)).append("</p>");
            }
        }
        write(output, "Perspectiva " + perspective, body.toString());
    }

    public void handlePerspectiveBeforeClose(IHttpRequestDescriptor request, OutputStream output) {
        write(output, "Fechar", "<p>A perspectiva " + escape(perspective(request)) + " será fechada.</p>");
    }

    public boolean handlePerspectiveClosing(IHttpRequestDescriptor request, OutputStream output) {
        String perspective = perspective(request);
        boolean closed = openPerspectives.remove(perspective);
        write(output, "Fechar", "<p>A perspectiva " + escape(perspective) + (closed ? " foi fechada." : " não está aberta.") + "</p>");
        return closed;
    }

    public void handleDefaultInput(IHttpRequestDescriptor request, OutputStream output) {
        String perspective = perspective(request);
        if (!openPerspectives.contains(perspective)) {
            throw new FormcenterException("A perspectiva " + perspective + " não está aberta.");
        }
        Map<String, Object> input = new TreeMap<String, Object>(request.getParametersMap());
        input.remove("perspective");
        write(output, "Perspectiva " + perspective, "<p>Entrada: " + escape(input) + "</p>");
    }

    public void handleUpload(IHttpRequestDescriptor request, OutputStream output) {
        UploadFileDescriptor upload = request.getUpload();
        JsonObject answer = new JsonObject();
        answer.addProperty("perspectiveId", upload.getPerspectiveId());
        answer.addProperty("fileName", upload.getFileName());
        writeBytes(output, answer.toString());
    }

    public void handleSessionDestruction() {
        openPerspectives.clear();
    }

    public IResourceManager getResourceManager() {
        return resourceManager;
    }

    private static String perspective(IHttpRequestDescriptor request) {
        return (String) request.getParameter("perspective");
    }

    private static String form(String fields, String button) {
        return "<form method=\"post\" action=\"\">" + fields + "<button type=\"submit\">" + button + "</button></form>";
    }

    private static String field(String label, String name, String type) {
        return "<p><label>" + escape(label) + " <input type=\"" + type + "\" name=\"" + name + "\"></label></p>";
    }

    private static String escape(Object text) {
        return StringUtils.replaceEach(text == null ? "" : String.valueOf(text), new String[] {"&", "<", ">", "\""},
                new String[] {"&amp;", "&lt;", "&gt;", "&quot;"});
    }

    private static void write(OutputStream output, String title, String body) {
        writeBytes(output, page(title, "", body));
    }

    private static String page(String title, String head, String body) {
        return "<html><head><title>" + escape(title) + "</title><link rel=\"stylesheet\" href=\"style.css\">" + head
                + "</head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static void writeBytes(OutputStream output, String text) {
        try {
            output.write(text.getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class RendererResources implements IResourceManager {
        public InputStream getResourceInputStream(IHttpRequestDescriptor request) throws IOException {
            if ("/".equals(request.getRequestPath())) {
                String page = "<html><head><title>formcenter</title><link rel=\"stylesheet\" href=\"style.css\"></head>"
                        + "<body><p><a href=\"start?seniorSession=" + escape(request.getParameter("seniorSession"))
                        + "\">Abrir</a></p></body></html>";
                return new ByteArrayInputStream(page.getBytes(StandardCharsets.ISO_8859_1));
            }
            return file(request).openStream();
        }

        public long getResourceModifiedDate(IHttpRequestDescriptor request) throws IOException {
            return file(request).openConnection().getLastModified();
        }

        private static URL file(IHttpRequestDescriptor request) throws FileNotFoundException {
            URL url = ExtIOProcessor.class.getResource("/renderer" + request.getRequestPath());
            if (url == null) {
                throw new FileNotFoundException(request.getRequestPath());
            }
            return url;
        }
    }
}
