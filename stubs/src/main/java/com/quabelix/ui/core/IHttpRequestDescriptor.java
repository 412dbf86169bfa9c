/* Stand-in for the framework's request descriptor: the members its callers use. */
package com.quabelix.ui.core;

import java.util.Map;

public interface IHttpRequestDescriptor {
    String getRequestPath();

    Object getParameter(String key);

    Map<String, Object> getParametersMap();

    UploadFileDescriptor getUpload();
}
