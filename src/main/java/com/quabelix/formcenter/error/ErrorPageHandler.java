/*
 * Renders the error page for any request routed to this servlet. It reads the standard
 * javax.servlet.error request attributes, logs them at SEVERE, and fills a map with title, message
 * title, message and status code. That map goes to a UI processor that writes the page to the
 * response stream. A throwable the container adapter classifies as SERVER_OVERLOADED becomes a 503
 * with a fixed overload message. The processor is built by reflection on first use and kept in a
 * static soft reference, so it is rebuilt only after the collector clears it.
 */
package com.quabelix.formcenter.error;

import com.quabelix.containeradapter.ContainerAdapterFactory;
import com.quabelix.containeradapter.HTTPErrorKind;
import com.quabelix.formcenter.processor.HttpRequestDescriptor;
import com.quabelix.formcenter.servlet.IOProcessorHelper;
import com.quabelix.ui.core.IIOProcessor;
import com.quabelix.ui.core.RequestProperties;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet que renderiza pagina de erro.
 */
public final class ErrorPageHandler extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ErrorPageHandler.class.getName());
    private static final String ERROR_PAGE_TITLE = "Relat\u00f3rio de erro";
    private static final String SERVER_TOO_MANY_ACTIVE_SESSIONS = "O sistema est\u00e1 sobrecarregado. Por favor tente novamente mais tarde.";

    private static final long serialVersionUID = 1L;
    /**
     * Starts empty so that the first error builds the processor; it is shared by every request and
     * replaced only when its referent has been cleared.
     */
    private static SoftReference<IIOProcessor> ioProcessor = new SoftReference<IIOProcessor>(null);

    /**
     * Overriding service sends every HTTP method to the same handler, so normal dispatch never
     * reaches the doGet and doPost overrides below.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        handlerRequest(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        handlerRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        handlerRequest(req, resp);
    }

    /**
     * Renderiza pagina de erro.
     *
     * @param request  http request
     * @param response http response
     */
    private static void handlerRequest(HttpServletRequest request, HttpServletResponse response) {
        renderCriticalErrorPage(request, response);
    }

    private static void renderCriticalErrorPage(HttpServletRequest request, HttpServletResponse response) {
        // These attributes are set by the container when it forwards to an error page; any of them
        // may be absent and read as null.
        final Throwable throwable = (Throwable) request.getAttribute("javax.servlet.error.exception");
        Integer statusCode = (Integer) request.getAttribute("javax.servlet.error.status_code");
        final String errorMessage = (String) request.getAttribute("javax.servlet.error.message");
        logError(errorMessage, throwable);
        // Capacity 4 with load factor 1 holds the four keys put below without a resize.
        Map<String, Object> parameters = new HashMap<>(4, 1);
        parameters.put(RequestProperties.TITLE.name(), ERROR_PAGE_TITLE);
        HTTPErrorKind errorKind = ContainerAdapterFactory.getContainerAdapter().getErrorKind(throwable);
        // An overloaded server replaces both the message title and the status code with 503; every
        // other kind keeps the container's status and uses the trimmed container message, or ""
        // when it is null.
        switch (errorKind) {
            case SERVER_OVERLOADED:
                parameters.put(RequestProperties.MESSAGE_TITLE.name(), SERVER_TOO_MANY_ACTIVE_SESSIONS);
                statusCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
                break;
            default:
                parameters.put(RequestProperties.MESSAGE_TITLE.name(), StringUtils.trimToEmpty(errorMessage));
                break;
        }
        // The throwable's own message wins whenever a throwable exists, even if that message is
        // null and the container message is not.
        String message = errorMessage;
        if (throwable != null) {
            message = throwable.getMessage();
        }

        parameters.put(RequestProperties.MESSAGE.name(), message);
        parameters.put(RequestProperties.STATUS_CODE.name(), String.valueOf(statusCode));
        try {
            response.setHeader("Content-Type", "text/html; charset=iso-8859-1");
            response.setStatus(statusCode);
            // The processor is chosen from the headers of the first request that builds it; later
            // requests reuse it whatever header they send.
            getIOProcessor(request).handleError(new HttpRequestDescriptor(request, parameters),
                    response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Grava o erro no log.
     *
     * @param errorMessage A mensagem que representa a causa do erro
     * @param throwable    A excecao que causou o erro
     */
    private static void logError(String errorMessage, Throwable throwable) {
        // The message and stack trace are only built when SEVERE is enabled.
        if (LOGGER.isLoggable(Level.SEVERE)) {
            StringBuilder sbMessage = new StringBuilder();
            if (StringUtils.isNotBlank(errorMessage)) {
                sbMessage.append(errorMessage);
            }
            if (throwable != null) {
                // The throwable's message is used only when the container message is blank, and
                // the full stack trace is always appended after it.
                if (sbMessage.length() == 0) {
                    sbMessage.append(throwable.getMessage());
                }
                sbMessage.append(", Stack: ").append(exceptionToString(throwable));
            }
            LOGGER.severe(sbMessage.toString());
        }
    }

    /**
     * Busca um procesador de ui.
     *
     * @param request http request, obrigatorio.
     * @return processador de comandos.
     */
    private static IIOProcessor getIOProcessor(HttpServletRequest request) {
        // Checks twice: once without the lock and again inside it, so concurrent first callers
        // build at most one instance per cleared reference.
        IIOProcessor instance = ioProcessor.get();
        if (instance == null) {
            synchronized (ioProcessor) {
                instance = ioProcessor.get();
                if (instance == null) {
                    instance = newIoProcessor(request);
                    ioProcessor = new SoftReference<IIOProcessor>(instance);
                }
            }
        }
        return instance;
    }

    /**
     * Instancia um novo procesador de ui.
     *
     * @param request http request, obrigatorio.
     * @return processador de comandos.
     */
    private static IIOProcessor newIoProcessor(HttpServletRequest request) {
        // A header equal to LOCAL_RENDERER selects the local renderer; any other value, including
        // a missing header, selects EXT3.
        final String renderer = request.getHeader(IOProcessorHelper.RENDERER_HEADER);
        final String className;

        if (IOProcessorHelper.LOCAL_RENDERER.equals(renderer)) {
            className = IOProcessorHelper.RendererRegistry.LOCAL.getRendererClass();
        } else {
            className = IOProcessorHelper.RendererRegistry.EXT3.getRendererClass();
        }
        try {
            // The class found must implement IIOProcessor and expose a public constructor taking
            // one String, which receives the fixed name "IIOProcessorError".
            @SuppressWarnings("unchecked") final Class<? extends IIOProcessor> localClass = (Class<? extends IIOProcessor>) Class.forName(className);
            final Constructor<? extends IIOProcessor> constructor = localClass.getConstructor(String.class);
            return constructor.newInstance("IIOProcessorError");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converte uma excecao para string
     *
     * @param exception excecao a converter, pode ser nula.
     * @return texto representando a exception, podendo estar
     * vazio se a excecao for nula.
     */
    private static String exceptionToString(Throwable exception) {
        // Returns an empty string for null; logError only calls this with a non-null throwable.
        if (exception != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer, true);
            exception.printStackTrace(printer);
            printer.flush();
            writer.flush();
            return writer.toString();
        }
        return StringUtils.EMPTY;
    }
}
