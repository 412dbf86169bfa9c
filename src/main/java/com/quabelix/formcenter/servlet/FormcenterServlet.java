/*
 * Servlet entry point that turns away requests failing the user-agent check and passes the rest,
 * with request and response unchanged, to RequestProcessor.
 */
package com.quabelix.formcenter.servlet;

import com.quabelix.formcenter.processor.RequestProcessor;
import com.quabelix.http.AbstractSeniortoolsServlet;
import com.quabelix.ui.core.IIOProcessor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class FormcenterServlet extends AbstractSeniortoolsServlet {
    /**
     * Chave usada para gurdar objeto que representa o lado servidor do HTTP tunelling na sessão.
     */
    public static final String IO_PROCESSOR = IIOProcessor.class.getName();

    protected void innerService(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // When rejected, checkUserAgent has already set status 406, so returning here ends the
        // request with no body.
        if (!ServletUtil.checkUserAgent(request, response)) {
            return;
        }
        RequestProcessor.process(request, response);
    }
}
