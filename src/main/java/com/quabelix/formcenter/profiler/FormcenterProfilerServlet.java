/*
 * Handles profiler commands and profiling events sent over HTTP. An "action" parameter starts or
 * stops ProfilerManager, or prints its output file path. Without one, and if profiling is enabled,
 * the "xmlData" parameter is parsed into events and replayed into the ProfilerClient profiler.
 * START, STOP and STEP events become start, stop and step calls, with block ids kept on a static
 * stack. service is synchronized, so replays run one at a time, and every reply has status 200,
 * with failures logged and reported as "error" followed by the message.
 */
package com.quabelix.formcenter.profiler;

import com.quabelix.profiler.IProfiler;
import com.quabelix.profiler.ProfilerManager;
import com.quabelix.profiler.ProfilerManagerConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FormcenterProfilerServlet extends HttpServlet {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FormcenterProfilerServlet.class);

    private static final long serialVersionUID = 13246454212106541L;
    
    private static final String THREAD_PROFILER_CLIENT = "ThreadProfiler";
    private static final String NAME_PROFILER_CLIENT = "ProfilerClient";
    /** The blocks left open by earlier requests, so a later STOP or STEP finds its START. */
    private static final Stack<Integer> listBlock = new Stack<>();

    /**
     * Event types are matched after upper-casing, so "start", "Start" and "START" all map to
     * START.
     */
    private static enum EventType {
        START,
        STOP,
        STEP
    }
    
    @Override
    protected synchronized void service(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        
        // Taken before the try so the catch block can write the error text to the same stream.
        final ServletOutputStream out = resp.getOutputStream();
        try {
            String profileAction = req.getParameter("action");
            if (profileAction != null) {
                // Action names are compared case-sensitively; any other value is echoed back as
                // unknown.
                if(profileAction.equals("start")) {
                    ProfilerManager.start();
                    out.print("Profiler started.");
                }
                else if(profileAction.equals("stop")) {
                    ProfilerManager.stop();
                    out.print("Profiler stoped.");
                }
                else if(profileAction.equals("profilerFile")) {
                    out.print(ProfilerManagerConfiguration.getDefault().getOutputFile().getAbsolutePath());
                }
                else {
                    out.print("Action " + profileAction + " is unknown.");
                }
            }
            else {
                if (!ProfilerManager.isEnabled())
                {
                    out.print("Profiler is disabled.");
                    return;
                }

                final String xml = req.getParameter("xmlData");
                if (xml != null)
                {
                    final List<ProfilerEvents> listEvents = XmlProfilerParser.parse(xml);
                    createProfiler( listEvents );
                }
                else
                {
                    out.print("xmlData parameter is NULL.");
                    return;
                }

                out.print("ok");
            }
        } catch (final Exception e) {
            // Parse and replay failures land here too, so the client reads "error" and the message
            // rather than an error status.
            LOGGER.error(e.getMessage(), e);
            out.println("error");
            out.print(e.getMessage());
        } finally {
            // Status is set to 200 on every path, including errors and the early returns.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.flushBuffer();
            resp.getOutputStream().close();
        }
    }

    private static void createProfiler( List<ProfilerEvents> events )
    {
        final IProfiler currentProfiler = ProfilerManager.profiler( NAME_PROFILER_CLIENT, true, 
                THREAD_PROFILER_CLIENT );

        for (final ProfilerEvents event : events)
        {
            // An unknown type makes valueOf throw IllegalArgumentException, and a null type throws
            // NullPointerException; both reach the catch in service.
            final EventType eventType = EventType.valueOf( event.getType().toUpperCase() );
            switch ( eventType )
            {
                case START:
                    // The id from start is pushed; for a batch START a, STEP b, STOP, the id is
                    // pushed, stepped and then popped.
                    listBlock.push( currentProfiler.start( event.getDescription(), event.getTime() ) );
                    break;

                case STOP:
                    // A STOP with no open block makes pop throw EmptyStackException, and the
                    // client gets an error reply.
                    currentProfiler.stop( listBlock.pop(), event.getTime() );
                    break;

                case STEP:
                    // STEP only peeks, so the block stays open for a later STEP or STOP.
                    currentProfiler.step( listBlock.lastElement(), event.getDescription(), event.getTime() );
                    break;

                default:
                    throw new IllegalArgumentException( "Evento de profiler inválido." );
            }
        }
    }
}
