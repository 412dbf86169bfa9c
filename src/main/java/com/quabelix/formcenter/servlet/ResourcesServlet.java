/*
 * Handles GET and POST for resources by passing them to ResourcesProcessor after the user-agent
 * check, except that a GET on servlet path /dumpPoolInfo writes connection-pool details as HTML.
 * innerGetLastModified takes the resource's modification date from the resource manager of the
 * session's IIOProcessor, answering -1 (no date) for the pool dump, the root path, downloads,
 * requests without a session and read failures.
 */
package com.quabelix.formcenter.servlet;

import com.quabelix.dbc.impl.DBCenterImpl;
import com.quabelix.formcenter.processor.HttpRequestDescriptor;
import com.quabelix.formcenter.processor.ResourcesProcessor;
import com.quabelix.http.AbstractSeniortoolsServlet;
import com.quabelix.ui.core.IHttpRequestDescriptor;
import com.quabelix.ui.core.IIOProcessor;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ResourcesServlet extends AbstractSeniortoolsServlet {
    private static final String DUMP_POOL_INFO = "/dumpPoolInfo";

    protected void innerDoGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!ServletUtil.checkUserAgent(request, response)) {
            return;
        }
        /*verifica se é uma chamada para obter informações do pool de conexões*/
        if (DUMP_POOL_INFO.equals(request.getServletPath())) {
            dumpPoolInfo(request, response);
            return;
        }
        ResourcesProcessor.process(request, response);
    }

    protected void innerDoPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (!ServletUtil.checkUserAgent(request, response)) {
            return;
        }
        ResourcesProcessor.process(request, response);
    }

    protected long innerGetLastModified(HttpServletRequest request) {
        // getSession(false) keeps this check from creating a session; since one exists past here,
        // getIOProcessor finds or creates its processor in that session rather than in a new one.
        if (request.getSession(false) == null) {
            return -1;
        }
        /*se for uma chamada para obter informações do pool de conexões não usa cache*/
        if (DUMP_POOL_INFO.equals(request.getServletPath())) {
            return -1;
        }
        final IHttpRequestDescriptor fcDesc = new HttpRequestDescriptor(request);
        final String reqPath = fcDesc.getRequestPath();
        // Any download parameter, even one with an empty value, disables the date.
        if ("/".equals(reqPath) || request.getParameter("download") != null) {
            return -1;
        }
        final IIOProcessor iop = IOProcessorHelper.getIOProcessor(request);
        try {
            return iop.getResourceManager().getResourceModifiedDate(fcDesc);
        } catch (IOException e) {
            return -1;
        }
    }

    private static void dumpPoolInfo(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The writer flushes on each println, so the opening HTML reaches the output stream
            // before DBCenterImpl writes to the same stream, and the closing tags come after it.
            try (PrintWriter pw = new PrintWriter(response.getOutputStream(), true)) {
                pw.println("<html><head><title>DBCenter Connection Pool Information</title></head><body>");
                DBCenterImpl.dumpPoolInfo(request.getParameter("database"), response.getOutputStream(), "<br>\n", "<hr>");
                pw.println("</body></html>");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
