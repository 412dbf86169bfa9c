/*
 * Dispatches form-center requests to command handlers chosen by request path. process first
 * restores any session timeout shortened by an earlier destroy. It then merges parameters saved in
 * the session under a token with the request's own first-value parameters, and runs the matching
 * RequestCommand against the UI processor and the response stream. Most commands make one
 * processor call; AUTHENTICATE instead redirects, UPLOAD writes failures as JSON, and LOG_OFF ends
 * the session. Exceptions escaping a command are rendered as an error page with status 500 through
 * the same processor.
 */
package com.quabelix.formcenter.processor;

import com.google.gson.JsonObject;
import com.quabelix.formcenter.servlet.IOProcessorHelper;
import com.quabelix.security.IUser;
import com.quabelix.security.SecurityManagerProvider;
import com.quabelix.ui.core.FormcenterException;
import com.quabelix.ui.core.IHttpRequestDescriptor;
import com.quabelix.ui.core.IIOProcessor;
import com.quabelix.ui.core.PerspectiveAccessDeniedException;
import com.quabelix.ui.core.RequestProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RequestProcessor {

    /**
     * Each constant supplies its own execute; names are mapped to constants in the static block
     * below, and DEFAULT handles any name that is not listed.
     */
    private enum RequestCommand {
        AUTHENTICATE {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                final String formId = request.getParameter("formId");
                StringBuilder redirectUrl = new StringBuilder();
                // A root context gives "/" so the redirect target is never empty.
                if ("".equals(request.getContextPath())) {
                    redirectUrl.append('/');
                } else {
                    redirectUrl.append(request.getContextPath());
                }
                if (!StringUtils.isBlank(formId)) {
                    // A "?" is added only when formId lacks one: with root context and formId
                    // "abc" the target is "/?abc", while a formId already holding "?" is appended
                    // as it stands.
                    if (formId.indexOf('?') == -1) {
                        redirectUrl.append('?');
                    }
                    redirectUrl.append(formId);
                }
                try {
                    // Newlines become spaces, and a leading slash followed by any run of
                    // whitespace, slashes or backslashes collapses to a single slash, so "//x"
                    // becomes "/x".
                    response.sendRedirect(redirectUrl.toString().replaceAll("\n", " ").replaceFirst("^/[\\s/\\\\]+", "/"));
                } catch (RuntimeException exception) {
                    throw exception;
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
        },
        START {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                processor.handlePerspectiveOpening(requestDesc, output);
            }
        },
        DESTROY {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                String perspectiveId = (String) requestDesc.getParameter("perspective");
                // The "loginPage" perspective skips the processor's closing call. In either case
                // the current timeout is saved and cut to 10 seconds, so the session expires
                // unless another request reaches process, which restores it.
                if ("loginPage".equals(perspectiveId) || processor.handlePerspectiveClosing(requestDesc, output)) {
                    HttpSession session = request.getSession();
                    session.setAttribute(MAX_INACTIVE_INTERVAL, session.getMaxInactiveInterval());
                    session.setMaxInactiveInterval(10);
                }
            }
        },
        BEFORE_DESTROY {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                processor.handlePerspectiveBeforeClose(requestDesc, output);
            }
        },
        ERROR {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                processor.handleError(requestDesc, output);
            }
        },
        DEFAULT {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                processor.handleDefaultInput(requestDesc, output);
            }
        },
        UPLOAD {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                try {
                    processor.handleUpload(requestDesc, output);
                } catch (final Throwable e) {
                    try {
                        final OutputStream outputStream = response.getOutputStream();
                        final JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("errorMessage", e.getMessage());
                        jsonObject.addProperty("errorStack", stackToString(e));
                        final PrintWriter printWriter = new PrintWriter(outputStream);
                        printWriter.write(jsonObject.toString());
                        // Flushes without closing, leaving the response stream to the container.
                        printWriter.flush();
                    } catch (IOException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            }
        },
        LOG_OFF {
            @Override
            void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                         HttpServletResponse response, OutputStream output) {
                // The current user is looked up only for the debug message.
                if (LOGGER.isDebugEnabled()) {
                    final IUser currentUser = SecurityManagerProvider.getInstance().getCurrentUser();
                    LOGGER.debug("User {} is logging off.", currentUser == null ? null : currentUser.getName());
                }
                // The processor is notified while the session is still valid; invalidation comes
                // last.
                processor.handleSessionDestruction();
                request.getSession().invalidate();
            }
        };

        abstract void execute(IHttpRequestDescriptor requestDesc, IIOProcessor processor, HttpServletRequest request,
                              HttpServletResponse response, OutputStream output);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestProcessor.class);

    private RequestProcessor() {
    }

    /**
     * Session attribute that holds the timeout saved by DESTROY until the next process call
     * restores it.
     */
    private static final String MAX_INACTIVE_INTERVAL = "maxInactiveInterval";
    /**
     * Encoding de caracteres das respostas.
     */
    private static final String HTTP_CHAR_ENCODING = "ISO-8859-1";
    /**
     * Content-type das respostas.
     */
    private static final String HTTP_CONTENT_TYPE = "text/html" + ";charset=ISO-8859-1";
    /**
     * Request parameter whose value names a session attribute holding a saved parameter map.
     */
    static final String SENIOR_SESSION_KEY = "seniorSession";

    /**
     * Filled once by the static block and only read afterwards.
     */
    private static Map<String, RequestCommand> commands = new ConcurrentHashMap<String, RequestCommand>();

    static {
        commands.put("authenticate", RequestCommand.AUTHENTICATE);
        commands.put("start", RequestCommand.START);
        commands.put("destroy", RequestCommand.DESTROY);
        commands.put("beforeDestroy", RequestCommand.BEFORE_DESTROY);
        commands.put("error", RequestCommand.ERROR);
        commands.put("upload", RequestCommand.UPLOAD);
        commands.put("logOff", RequestCommand.LOG_OFF);
    }

    static RequestCommand getCommand(String requestType) {
        // Removes every slash, not just the leading one: "/start" becomes "start", "/a/b" becomes
        // "ab", and a name with no entry falls back to DEFAULT.
        final RequestCommand command = commands.get(requestType.replace("/", ""));
        if (command == null) {
            return RequestCommand.DEFAULT;
        }
        return command;
    }

    public static void process(HttpServletRequest request, HttpServletResponse response) {

        final HttpSession session = request.getSession();
        Object maxInactiveInterval = session.getAttribute(MAX_INACTIVE_INTERVAL);
        // Restoring first means a request arriving within the 10 seconds after a destroy brings
        // back the old timeout, for example 1800 seconds, and clears the saved value.
        if (maxInactiveInterval != null) {
            session.setMaxInactiveInterval((Integer) maxInactiveInterval);
            session.removeAttribute(MAX_INACTIVE_INTERVAL);
        }
        Map<String, String[]> requestParameters = request.getParameterMap();

        final String token = request.getParameter(SENIOR_SESSION_KEY);
        final Map<String, Object> ret = new HashMap<String, Object>();
        if (token != null) {
            final Object attribute = request.getSession().getAttribute(token);
            if (attribute != null) {
                // The token's attribute is cast unchecked and must be a Map<String, Object>; its
                // entries are the base that request parameters override.
                ret.putAll((Map<String, Object>) attribute);
            }
        }

        if (requestParameters != null) {
            for (final Map.Entry<String, String[]> entry : requestParameters.entrySet()) {
                // Only the first value of each parameter is kept, and it replaces a session entry
                // with the same key: "?a=1&a=2" with saved a="0" gives a="1".
                ret.put(entry.getKey(), entry.getValue()[0]);
            }
        }

        final IHttpRequestDescriptor reqInfo = new HttpRequestDescriptor(request, ret);
        try {
            RequestCommand requestCommand = getCommand(reqInfo.getRequestPath());
            response.setCharacterEncoding(HTTP_CHAR_ENCODING);
            response.setContentType(HTTP_CONTENT_TYPE);
            IIOProcessor processor = IOProcessorHelper.getIOProcessor(request);
            requestCommand.execute(reqInfo, processor, request, response, response.getOutputStream());
        } catch (PerspectiveAccessDeniedException e) {
            handleError(request, response, requestParameters, "Acesso negado", e.getMessage(), e.getMessage(),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        } catch (FormcenterException e) {
            handleError(request, response, requestParameters, "Erro cr\u00edtico", "Relat\u00f3rio de erro: " + e.getMessage(), e.getMessage(),
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        } catch (Exception exception) {
            handleError(request, response, requestParameters, "Erro cr\u00edtico", "Relat\u00f3rio de erro: " + exception.getMessage(),
                    exception.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            exception.printStackTrace();
        }
    }

    /**
     * Manda renderizar pagina de erro.
     *
     * @param request           http request
     * @param response          http response
     * @param requestParameters parametros da requisicao
     * @param title             titulo da pagina
     * @param titleMessage      titulo da mensagem
     * @param message           mensagem de erro
     * @param statuCode         codigo de status http
     */
    private static void handleError(HttpServletRequest request, HttpServletResponse response,
                                    Map<String, String[]> requestParameters, String title, String titleMessage,
                                    String message, int statuCode) {

        // Copies the first value of each request parameter and rejects a parameter with no values;
        // the four error keys are put afterwards, so they override request parameters of the same
        // name.
        Map<String, Object> parameters = new HashMap<String, Object>(requestParameters.size() + 3, 1);
        for (Map.Entry<String, String[]> entry : requestParameters.entrySet()) {
            if (entry.getValue().length == 0) {
                throw new IllegalArgumentException("Unknow param: " + entry.getKey());
            }
            parameters.put(entry.getKey(), entry.getValue()[0]);
        }
        parameters.put(RequestProperties.TITLE.name(), StringUtils.trimToEmpty(title));
        parameters.put(RequestProperties.MESSAGE_TITLE.name(), StringUtils.trimToEmpty(titleMessage));
        parameters.put(RequestProperties.MESSAGE.name(), StringUtils.trimToEmpty(message));
        parameters.put(RequestProperties.STATUS_CODE.name(), String.valueOf(statuCode));
        try {
            // The status is set before the processor starts writing the page body.
            response.setStatus(statuCode);
            IOProcessorHelper.getIOProcessor(request).handleError(new HttpRequestDescriptor(request, parameters),
                    response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converte stack to string.
     *
     * @param error erro a converter, pode ser nulo.
     * @return stack tratada, ou null se o erro for nulo.
     */
    private static String stackToString(Throwable error) {
        // Returns null for a null error, unlike exceptionToString in ErrorPageHandler, which
        // returns an empty string. The catch exists only because closing the StringWriter declares
        // IOException.
        String detail = null;
        if (error != null) {
            try (StringWriter writer = new StringWriter(); PrintWriter printWriter = new PrintWriter(writer)) {
                error.printStackTrace(printWriter);
                printWriter.flush();
                detail = writer.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return detail;
    }
}
