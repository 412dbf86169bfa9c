/*
 * Serves a static resource, or a registered download, as the body of a servlet response. The
 * session key attribute and the first value of each request parameter are copied into a map. That
 * map is stored in the session under a new random UUID token, and the HttpRequestDescriptor
 * receives only that token, plus selenium-mode when it was sent. A download is then read through
 * ResourceManager by its id; any other path is read through the request's IO processor, with a 404
 * reply when reading fails. ResponseHandler.sendData sends the stream with a content type derived
 * from the path or the resource id, and with a two-week expiry unless the path is root or the
 * session has the ignore flag set.
 */
package com.quabelix.formcenter.processor;

import com.quabelix.formcenter.servlet.IOProcessorHelper;
import com.quabelix.formcenter.servlet.util.ResponseHandler;
import com.quabelix.resource.IResourceId;
import com.quabelix.resource.ResourceManager;
import com.quabelix.ui.core.IHttpRequestDescriptor;
import com.quabelix.ui.core.IIOProcessor;
import com.quabelix.util.MimeTypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.LocalDateTime;

/*
 * Esta classe é responsável por processar o acesso a qualquer arquivo estático, como html, css, js, images.
 *
 */
public final class ResourcesProcessor {

    /**
     * Session attribute that, once TRUE, makes every later response in the session go out with a
     * null expiry time.
     */
    private static final String IGNORE_MAX_AGE = "ignoreMaxAge";
    /**
     * The mode is stored in the session under this name, while the request carries it as
     * "selenium-mode".
     */
    private static final String SELENIUM_MODE_PARAMETER_SESSION = "seleniumMode";
    private static final String SELENIUM_MODE_PARAMETER_REQUEST = "selenium-mode";

    private ResourcesProcessor() {
        // Previne a criacao desta classe
    }

    public static void process(final HttpServletRequest req, final HttpServletResponse resp) {
        HttpSession session = req.getSession();
        Map<String, String> sessionAttributes = new HashMap<>();
        Object seniorSession = session.getAttribute(RequestProcessor.SENIOR_SESSION_KEY);
        if (seniorSession != null) {
            // The cast assumes the session stored a String here; any other type fails with
            // ClassCastException.
            sessionAttributes.put(RequestProcessor.SENIOR_SESSION_KEY, (String) seniorSession);
        }
        for (Map.Entry<String, String[]> entry : req.getParameterMap().entrySet()) {
            String[] parameterValue = entry.getValue();
            if (parameterValue != null) {
                // Only the first value of a repeated parameter is kept, so ?a=1&a=2 stores a=1.
                sessionAttributes.put(entry.getKey(), parameterValue[0]);
            }
        }
        boolean hasSeleniumModeParams = sessionAttributes.containsKey(SELENIUM_MODE_PARAMETER_REQUEST);
        // Capacity equals the exact entry count (1 or 2) with load factor 1, so the map never
        // resizes.
        Map<String, Object> parameters = new HashMap<String, Object>(hasSeleniumModeParams ? 2 : 1, 1f);
        String token = UUID.randomUUID().toString();
        // Each call makes a new token, so each request adds another attribute to the session.
        session.setAttribute(token, sessionAttributes);
        parameters.put(RequestProcessor.SENIOR_SESSION_KEY, token);
        if (hasSeleniumModeParams) {
            parameters.put(SELENIUM_MODE_PARAMETER_REQUEST, sessionAttributes.get(SELENIUM_MODE_PARAMETER_REQUEST));
        }

        final IHttpRequestDescriptor reqInfo = new HttpRequestDescriptor(req, parameters);
        final Map<String, Object> props = new HashMap<String, Object>();
        String prop = req.getParameter("style");
        if (prop != null && prop.trim().length() > 0) {
            props.put("style", prop);
        }
        prop = req.getParameter("debug");
        if (prop != null && prop.trim().length() > 0) {
            props.put("debug", prop);
        }


        String contentType = null;
        String fileName = null;
        InputStream input;

        final String download = req.getParameter("download");
        // Any download parameter, even an empty one, selects the download branch.
        final boolean isDownload = download != null;
        if (isDownload) {
            IResourceId resourceId = ResourceManager.getResourceId(download);
            input = ResourceManager.getResourceStream(download);
            // For downloads, the content type and file name come from the resource id, not from
            // the request path.
            contentType = resourceId.getResourceType();
            fileName = resourceId.getResourceName();
            resourceId.getResourceLifeTime();
        } else {
            if (isRoot(reqInfo)) {
                // A missing value becomes the string "null", which parses as false.
                String seleniumMode = String.valueOf(parameters.get(SELENIUM_MODE_PARAMETER_REQUEST));
                boolean isSeleniumMode = Boolean.parseBoolean(seleniumMode);
                if (isSeleniumMode) {
                    req.getSession().setAttribute(IGNORE_MAX_AGE, Boolean.TRUE);
                    req.getSession().setAttribute(SELENIUM_MODE_PARAMETER_SESSION, Boolean.valueOf(seleniumMode));
                } else if (req.getSession().getAttribute(SELENIUM_MODE_PARAMETER_SESSION) != null) {
                    parameters.put(SELENIUM_MODE_PARAMETER_REQUEST,
                            req.getSession().getAttribute(SELENIUM_MODE_PARAMETER_SESSION));
                }
            }
            final IIOProcessor processor = IOProcessorHelper.getIOProcessor(req);
            try {
                // An IOException here becomes a 404 naming the path; a failure to send that error
                // is rethrown unchecked.
                input = processor.getResourceManager().getResourceInputStream(reqInfo);
            } catch (final IOException e) {
                try {
                    resp.sendError(
                            HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + reqInfo.getRequestPath());
                    return;
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        if (!isDownload) {
            // The root path is served as text/html; any other path is typed by its file name, with
            // octet-stream when no type is found.
            if ("/".equals(reqInfo.getRequestPath())) {
                contentType = "text/html";
            } else {
                contentType = MimeTypeUtils.getMimeTypeByFileName(reqInfo.getRequestPath());
            }

            if (contentType == null) {
                contentType = "application/octet-stream";
            }
        }

        final LocalDateTime resExpirationTime;
        if (Boolean.TRUE.equals(req.getSession().getAttribute(IGNORE_MAX_AGE))) {
            resExpirationTime = null;
        } else {
            // For example, a CSS file requested now gets an expiry two weeks later, while root
            // always gets null.
            resExpirationTime = "/".equals(reqInfo.getRequestPath()) ? null : new LocalDateTime().plusWeeks(2);
        }

        ResponseHandler.sendData(resp, contentType, resExpirationTime, isDownload, input, fileName);
    }

    private static boolean isRoot(IHttpRequestDescriptor reqInfo) {
        return "/".equals(reqInfo.getRequestPath());
    }
}
