/* Stand-in for the framework's filter base: binds the request's Context to the thread around innerDoFilter. */
package com.quabelix.http;

import com.quabelix.util.Context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractSeniortoolsFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest previous = Context.bind((HttpServletRequest) request);
        try {
            innerDoFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
        } finally {
            Context.unbind(previous);
        }
    }

    protected abstract void innerDoFilter(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws IOException, ServletException;

    public void destroy() {
    }
}
