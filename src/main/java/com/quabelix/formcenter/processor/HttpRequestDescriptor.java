/*
 * Adapts a servlet request to the UI layer's request descriptor. Headers, path and upload data are
 * read live from the request, while parameters come from a map fixed at construction. The
 * two-argument constructor copies the given map into its own HashMap, so later changes to the
 * caller's map do not show. The one-argument constructor uses an empty immutable map.
 */
package com.quabelix.formcenter.processor;

import com.quabelix.ui.core.IHttpRequestDescriptor;
import com.quabelix.ui.core.UploadFileDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestDescriptor implements IHttpRequestDescriptor {
    protected final HttpServletRequest request;
    private final Map<String, Object> parametersMap;

    public HttpRequestDescriptor(HttpServletRequest request, Map<String, Object> parametersMap) {
        this.request = request;
        // The copy is what getModifiableParametersMap hands out, so edits through it reach
        // getParameter but not the caller's map.
        this.parametersMap = new HashMap<String, Object>(parametersMap);
    }

    public HttpRequestDescriptor(HttpServletRequest request) {
        this.request = request;
        // With this map, writing through getModifiableParametersMap throws
        // UnsupportedOperationException.
        this.parametersMap = Collections.emptyMap();
    }

    public Object getHeaderParameter(Object key) {
        return request.getHeader(key.toString());
    }

    public Collection<String> getHeaderParametersKeys() {
        final Enumeration<String> names = request.getHeaderNames();
        List<String> listNames = new ArrayList<String>();
        while (names.hasMoreElements()) {
            listNames.add(names.nextElement());
        }
        return listNames;
    }

    @Override
    public String getRequestPath() {
        // Path info wins when present: servlet path "/proc" with path info "/start" yields
        // "/start", and without path info the result is "/proc".
        return request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
    }

    @Override
    public Object getParameter(String key) {
        return parametersMap.get(key);
    }

    public Collection<String> getParametersKey() {
        return Collections.unmodifiableCollection(parametersMap.keySet());
    }

    public Map<String, Object> getParametersMap() {
        return Collections.unmodifiableMap(parametersMap);
    }

    /**
     * Returns the live internal map, unlike the two read-only views above.
     */
    public Map<String, Object> getModifiableParametersMap() {
        return parametersMap;
    }

    public UploadFileDescriptor getUpload() {
        return UploadHelper.getUploadFileDescriptor(request);
    }
}
