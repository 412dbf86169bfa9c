/*
 * Keeps one IIOProcessor per HTTP session, created lazily on the first getIOProcessor call and
 * stored under the current_renderer attribute. The implementation is chosen from the renderer
 * request header and loaded by reflection, so only the header of the session's first such request
 * counts; later calls return the stored instance. As an HttpSessionListener it also ends the
 * processor's life: when a session is destroyed it calls handleSessionDestruction and removes the
 * attribute.
 */
package com.quabelix.formcenter.servlet;

import com.quabelix.ui.core.IIOProcessor;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe que guarda na sessão um objeto que representa o lado servidor do HTTP tunelling. Esse objeto
 * é responsável por atender as requisições oriundas do dialogo do lado cliente.
 */
public final class IOProcessorHelper implements HttpSessionListener {

    public static final String RENDERER_HEADER = "renderer";
    public static final String EXT3_RENDERER = "ext3";
    public static final String LOCAL_RENDERER = "local";

    /**
     * Maps each renderer kind to the fully qualified class name loaded for it; the classes are
     * resolved by name at run time.
     */
    public enum RendererRegistry {
        EXT3("com.quabelix.ui.ext.ExtIOProcessor"),
        LOCAL("com.quabelix.ui.test.local.renderer.LocalIOProcessor");

        private final String rendererClass;

        private RendererRegistry(String rendererClass) {
            this.rendererClass = rendererClass;
        }

        public String getRendererClass() {
            return rendererClass;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(IOProcessorHelper.class);
    private static final String CURRENT_RENDERER = "current_renderer";

    /**
     * Static and synchronized, so creation is serialized on the class lock across all sessions,
     * and two concurrent requests of one session cannot each build and store a processor.
     */
    public static synchronized IIOProcessor getIOProcessor(HttpServletRequest request) {
        final HttpSession session = request.getSession();
        IIOProcessor iop = (IIOProcessor) session.getAttribute(CURRENT_RENDERER);
        if (iop == null) {
            final String className;
            final String renderer = request.getHeader(RENDERER_HEADER);
            // Only the exact, case-sensitive value local picks LOCAL; a missing header or any
            // other value falls back to EXT3.
            if (LOCAL_RENDERER.equals(renderer)) {
                className = RendererRegistry.LOCAL.getRendererClass();
            } else {
                className = RendererRegistry.EXT3.getRendererClass();
            }
            try {
                final Class<? extends IIOProcessor> localClass = (Class<? extends IIOProcessor>) Class.forName(className);
                // The class needs a public constructor taking one String, which receives the
                // session id; any reflection failure is rethrown unchecked with nothing stored, so
                // the next call tries again.
                iop = localClass.getConstructor(String.class).newInstance(request.getSession().getId());
                session.setAttribute(CURRENT_RENDERER, iop);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }

        }
        return iop;
    }

    public void sessionCreated(HttpSessionEvent sessionevent) {
    }

    public void sessionDestroyed(HttpSessionEvent sessionevent) {
        LOGGER.debug("HTTP session has been destroyed.");

        final HttpSession session = sessionevent.getSession();

        final IIOProcessor processor = (IIOProcessor) session.getAttribute(CURRENT_RENDERER);

        if (processor == null) {
            LOGGER.debug("There wasn't an IIOProcessor in session being destroyed.");
            return;
        }

        processor.handleSessionDestruction();
        session.removeAttribute(CURRENT_RENDERER);
    }
}
