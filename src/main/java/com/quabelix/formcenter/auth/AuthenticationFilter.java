/*
 * Gates each request before the inherited authentication runs. A request whose URI ends with a
 * non-root context path is sent a permanent redirect to the same URL plus a trailing slash. Paths
 * holding a dot, "/custom/" or "/resmanager" go straight down the chain, and all others go to the
 * parent's innerDoFilter.
 */
package com.quabelix.formcenter.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter extends AbstractAuthenticationFilter {
    @Override
    protected void innerDoFilter(HttpServletRequest httpRequest,
                                 HttpServletResponse httpResponse, FilterChain chain)
            throws IOException, ServletException {
        String uri = httpRequest.getRequestURI();
        // The empty-context check matters because every URI ends with "", so a root application
        // would otherwise redirect every request; with context "/app", URI "/app" is redirected to
        // ".../app/".
        if (!"".equals(httpRequest.getContextPath()) && uri.endsWith(httpRequest.getContextPath())) {
            httpResponse.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
            httpResponse.setHeader("Location", httpRequest.getRequestURL().append("/")
                    .toString());
            httpResponse.setHeader("Connection", "close");
            return;
        }
        String path = getPathWithinApplication(httpRequest);
        // Matches anywhere in the path, so servlet path "/forms" with path info "/img/a.png" gives
        // "/forms/img/a.png" and skips authentication because of the dot.
        if (path.contains(".") || path.contains("/custom/")
                || path.contains("/resmanager")) {
            chain.doFilter(httpRequest, httpResponse);
        } else {
            super.innerDoFilter(httpRequest, httpResponse, chain);
        }
    }

    /**
     * Joins servlet path and path info, treating a null servlet path as empty and omitting a null
     * path info.
     */
    private static String getPathWithinApplication(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        StringBuilder path = new StringBuilder(servletPath == null ? "" : servletPath);
        if (pathInfo != null) {
            path.append(pathInfo);
        }
        return path.toString();
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
