/*
 * Writes an input stream to an HTTP response. It first sets the content type, attachment headers
 * for downloads and a Cache-Control max-age derived from a deadline. The stream is then copied in
 * 2048-byte chunks, and both streams are closed in a finally block; the boolean result tells
 * whether the copy finished.
 */
package com.quabelix.formcenter.servlet.util;

import com.quabelix.util.MimeTypeUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResponseHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseHandler.class);

    public static boolean sendData(HttpServletResponse response, String contentType, LocalDateTime deadLineTime,
            boolean download, InputStream data) {
        return sendData(response, contentType, deadLineTime, download, data, null);
    }

    public static boolean sendData(HttpServletResponse response, String contentType, LocalDateTime deadLineTime,
            boolean download, InputStream data, String fileName) {
        if (contentType != null) {
            response.setContentType(contentType);
        }
        if (download) { // modo download, cabeçalho deve ser enviado.
            if (fileName == null) {
            	
            	// With no name given, the name becomes download plus the extension MimeTypeUtils
            	// maps from the content type, or just download when it maps none.
            	String fileExtension = MimeTypeUtils.getFileExtension(contentType);
            	if(fileExtension != null) {
            		fileName="download." + fileExtension;
            	} else {
            		fileName="download";
            	}
            }
            if (contentType == null) { // sem contentType o cabeçalho não
                                       // funcionará
                String contentTypeOf = MimeTypeUtils.getMimeTypeByFileName(fileName);
                if(contentTypeOf == null) {
                	contentTypeOf="application/octet-stream";
                }
                response.setContentType(contentTypeOf);
            }
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            // The name is sent twice: in Content-Disposition and again in a plain filename header.
            response.setHeader("filename", fileName);
        }
        if (deadLineTime != null) {
            final LocalDateTime start = new LocalDateTime();
            // Only a future deadline sets max-age, counted in whole seconds: with the time now
            // 10:00:00 and a deadline of 10:05:00, the header is max-age=300; a past or equal
            // deadline adds no header.
            if (start.compareTo(deadLineTime) < 0) {
                final long time = Seconds.secondsBetween(start, deadLineTime).getSeconds();
                response.setHeader("Cache-Control", "max-age=" + Long.toString(time));
            }
        }
        ServletOutputStream out = null;
        try {
            out = response.getOutputStream();
            byte buffer[] = new byte[2048];
            int read = -1;
            while ((read = data.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            // On a read or write failure the error is logged and false is returned; close failures
            // in the finally block are ignored.
            LOGGER.error(e.getMessage(), e);
            return false;
        } finally {
            try {
                data.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
