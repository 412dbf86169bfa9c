/* Stand-in for the framework's servlet base: binds the request's Context around innerService. */
package com.quabelix.http;

import com.quabelix.util.Context;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractSeniortoolsServlet extends HttpServlet {

    @Override
    protected final void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest previous = Context.bind(request);
        try {
            innerService(request, response);
        } finally {
            Context.unbind(previous);
        }
    }

    /** Dispatches as HttpServlet does, to innerDoGet and innerDoPost. */
    protected void innerService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        super.service(request, response);
    }

    @Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        innerDoGet(request, response);
    }

    @Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        innerDoPost(request, response);
    }

    @Override
    protected final long getLastModified(HttpServletRequest request) {
        return innerGetLastModified(request);
    }

    protected void innerDoGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        super.doGet(request, response);
    }

    protected void innerDoPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        super.doPost(request, response);
    }

    protected long innerGetLastModified(HttpServletRequest request) {
        return -1;
    }
}
