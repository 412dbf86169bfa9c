/* Stand-in for the framework's renderer resources: the files a renderer serves by request path. */
package com.quabelix.ui.core;

import java.io.IOException;
import java.io.InputStream;

public interface IResourceManager {
    InputStream getResourceInputStream(IHttpRequestDescriptor request) throws IOException;

    long getResourceModifiedDate(IHttpRequestDescriptor request) throws IOException;
}
