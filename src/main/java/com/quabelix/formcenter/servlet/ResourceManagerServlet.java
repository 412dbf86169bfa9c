/*
 * Serves resources registered in ResourceManager by the request path info: unknown paths get 404,
 * resources refusing access get 403, and the rest are streamed through ResponseHandler with a
 * content type and cache lifetime taken from the resource id.
 */
package com.quabelix.formcenter.servlet;

import com.quabelix.formcenter.servlet.util.ResponseHandler;
import com.quabelix.http.AbstractSeniortoolsServlet;
import com.quabelix.resource.IResourceId;
import com.quabelix.resource.ResourceManager;
import com.quabelix.util.MimeTypeUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManagerServlet extends AbstractSeniortoolsServlet {
	private static final Logger logger = LoggerFactory
			.getLogger(ResourceManagerServlet.class);

	protected void innerService(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String uri = request.getPathInfo();
		if (uri == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Slashes become spaces and outer spaces are trimmed, so /logo.png becomes logo.png and
		// /a/b becomes a b; this is the key passed to ResourceManager.
		uri = uri.replace("/", " ").trim();

		IResourceId resourceId = ResourceManager.getResourceId(uri);

		if (resourceId == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND,
					"Recurso não encontrado.");
			if (logger.isDebugEnabled())
				logger.debug("Resource not found: " + uri);
		} else if (!resourceId.allowAccess()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN,
					"Sem permissão de acesso ao arquivo.");
			if (logger.isDebugEnabled())
				logger.debug("Forbidden access :" + resourceId.getUniqueKey());
		} else {
			try (InputStream resourceStream = ResourceManager
					.getResourceStream(uri)) {
				String contentType = resourceId.getResourceType();
				// When the resource declares no type, it is guessed from the file name in its
				// unique key.
				contentType = contentType == null ? MimeTypeUtils
						.getMimeTypeByFileName(resourceId.getUniqueKey())
						: contentType;
				// download is false, so no Content-Disposition header is sent; the resource
				// lifetime becomes the Cache-Control deadline.
				ResponseHandler.sendData(response, contentType,
						resourceId.getResourceLifeTime(), false,
						resourceStream);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Send resource -> " + resourceId.getUniqueKey());
			}
		}
	}
}
