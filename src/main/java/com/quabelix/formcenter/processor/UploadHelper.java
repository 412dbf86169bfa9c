/*
 * Stores the files of a multipart request through FileUploadManager under the request's
 * perspectiveId, then returns a descriptor of that id and the file name used. The name comes from
 * the "upload" URL parameter, URL-decoded as UTF-8 and NFC-normalized. Failing that, it comes from
 * the first file part's field name, or its file name. Parts are read with the commons-fileupload
 * streaming iterator, so each file is stored while it is being read.
 */
package com.quabelix.formcenter.processor;

import com.quabelix.resource.FileUploadManager;
import com.quabelix.ui.core.UploadFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public final class UploadHelper {

    private static final String UTF_8 = "UTF-8";

    public static UploadFileDescriptor getUploadFileDescriptor(final HttpServletRequest request) {
        final String perspectiveId = request.getParameter("perspectiveId");
        String fileName = request.getParameter("upload");
        if (fileName != null) {
            // O nome do arquivo veio como parâmetro da URL
            try {
                // NFC turns decomposed text into composed form, e.g. "e" plus a combining acute
                // accent becomes "é", so the same name always gives the same string.
                fileName = Normalizer.normalize(URLDecoder.decode(fileName, UTF_8), Normalizer.Form.NFC);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        final boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        // A request that is not multipart stores nothing and still returns a descriptor, whose
        // name may be null.
        if (isMultipart) {
            final ServletFileUpload upload = new ServletFileUpload();

            try {
                // Part headers, and so the field and file names, are decoded as UTF-8.
                upload.setHeaderEncoding(UTF_8);
                final FileItemIterator itemsIter = upload.getItemIterator(request);
                while (itemsIter.hasNext()) {
                    final FileItemStream item = itemsIter.next();
                    if (!item.isFormField()) {
                        final InputStream stream = item.openStream();
                        // Se vier por parâmetro, não dá pra utilizar o filename do item
                        if (fileName == null) {
                            // The name is set only once, so when there are several file parts, all
                            // of them are stored under the first part's name.
                            fileName = item.getFieldName() != null ? item.getFieldName() : item.getName();
                        }
                        // The stream has to be consumed here, because the streaming iterator no
                        // longer allows the previous item's stream once it moves to the next one.
                        storeFile(perspectiveId, fileName, stream);
                    }
                }
            } catch (final FileUploadException e) {
                throw new RuntimeException(e);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }

        return new UploadFileDescriptor(perspectiveId, fileName);
    }

    /**
     * Wraps the checked IOException so callers see only unchecked failures.
     */
    private static void storeFile(final String perspectiveId, final String fileName, final InputStream stream) {
        try {
            FileUploadManager.storeFile( perspectiveId, fileName, stream );
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }
}
