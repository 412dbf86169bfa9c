/*
 * Handles POST uploads from the popup form: after the user-agent check, the request goes to the
 * same RequestProcessor that FormcenterServlet uses.
 */
package com.quabelix.formcenter.servlet;

import com.quabelix.formcenter.processor.RequestProcessor;
import com.quabelix.http.AbstractSeniortoolsServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet responsável por fazer o upload dos arquivos no form poup up.
 */
public class UploadServlet extends AbstractSeniortoolsServlet {
    protected void innerDoPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        // On rejection the 406 status is already set.
        if (!ServletUtil.checkUserAgent(request, response)) {
            return;
        }
        RequestProcessor.process(request, response);
    }
}
