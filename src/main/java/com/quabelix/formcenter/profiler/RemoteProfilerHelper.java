/*
 * Records profiling events in memory under named profilers and posts them to a remote HTTP
 * endpoint. profiler(name) hands out one cached InternalProfiler per name. Its start, step and
 * message calls append [type, description, time] entries to that profiler's own buffer. A stop
 * call appends a STOP entry, turns the whole buffer into an XML string with buildXmlData,
 * URL-encodes it into an xmlData form parameter and posts it through sendRequest, then clears the
 * buffer. startProfiler, stopProfiler and profileFile post plain action commands to the same URL.
 */
package com.quabelix.formcenter.profiler;

import com.quabelix.FrameworkProperty;
import com.quabelix.profiler.IProfiler;
import com.quabelix.util.CurrentTime;
import com.quabelix.util.PendingImplementationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteProfilerHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteProfilerHelper.class);
    /**
     * Target of every request; each sendRequest call opens a new connection to it.
     */
    private final String baseUrl;
    public static final String PERFORMANCE_PROFILER = "com.quabelix.formcenter.performance";
    public static final String CLIENT = "client";
    public static final String SERVER = "server";
    /**
     * One InternalProfiler per name, so events and name codes build up across every caller that
     * uses the same name.
     */
    private final Map<String, IProfiler> profilers = new HashMap<>();

    public RemoteProfilerHelper() {
        // Takes the remote URL from the framework property.
        this(FrameworkProperty.PROFILER_REMOTE_URL.get());
    }

    public RemoteProfilerHelper(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void startProfiler() {
        sendRequest("action=start");
    }

    public void stopProfiler() {
        sendRequest("action=stop");
    }

    public String profileFile() {
        // Turns backslashes into forward slashes in the returned path, e.g. "C:\tmp\p.xml" becomes
        // "C:/tmp/p.xml".
        return sendRequest("action=profilerFile").replace("\\", "/");
    }

    public IProfiler profiler(String name) {
        IProfiler profiler = profilers.get(name);
        if (profiler != null) {
            return profiler;
        }
        profiler = new InternalProfiler(name);
        profilers.put(name, profiler);
        return profiler;
    }

    /**
     * Writes data as the request body, then logs each response line and joins the lines with "\n"
     * and no trailing newline, e.g. lines "a" and "b" give "a\nb", and an empty response gives "".
     * Checked exceptions are rethrown wrapped in RuntimeException.
     */
    private String sendRequest(String data) {
        StringBuilder sb = new StringBuilder();
        String newLine = "";
        try {
            URL url = new URL(baseUrl);
            URLConnection conn = url.openConnection();
            // Enabling output is what lets the body be written; for an HTTP URL this makes the
            // request a POST.
            conn.setDoOutput(true);
            try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
                writer.write(data);
                // Flushing hands the body to the connection before getInputStream completes the
                // request and waits for the reply.
                writer.flush();
                String line;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    while ((line = reader.readLine()) != null) {
                        LOGGER.info(line);
                        sb.append(newLine).append(line);
                        newLine = "\n";
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * The buffer is cleared only after the request returns; if sendRequest throws, the events stay
     * buffered and go out again with the next stop.
     */
    private void sendProfilerData(InternalProfiler profiler) {
        String xmlData = buildXmlData(profiler);
        try {
            sendRequest("xmlData=" + URLEncoder.encode(xmlData, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        profiler.getEventList().clear();
    }

    /**
     * Reads each entry as [type, description, time]. Only the description is XML-escaped; type and
     * time are written as they are. An empty list gives "<events></events>". The block number is a
     * counter local to this request, unrelated to the profiler's name codes.
     */
    private static String buildXmlData(InternalProfiler profiler) {
        List<Object[]> evts = profiler.getEventList();
        StringBuilder sb = new StringBuilder();
        sb.append("<events>");
        // block numbers are sequential per request, starting at 1001
        int block = 1000;
        for (Object[] event : evts) {
            sb.append("<event type= \"");
            sb.append(event[0]);
            sb.append("\">");
            sb.append("<description>");
            sb.append(StringEscapeUtils.escapeXml(String.valueOf(event[1])));
            sb.append("</description>");
            sb.append("<block>");
            sb.append(++block);
            sb.append("</block>");
            sb.append("<time>");
            sb.append(event[2]);
            sb.append("</time>");
            sb.append("</event>");                
        }
        sb.append("</events>");
        return sb.toString();
    }

    /**
     * The type attribute holds the constant's name, e.g. "START".
     */
    private enum EventType {
        START, STEP, STOP, MESSAGE
    }
    /**
     * Buffers events until a stop call sends them. namesList maps integer codes to names by list
     * position.
     */
    private class InternalProfiler implements IProfiler {

        private final List<Object[]> eventList = new ArrayList<>();
        private final List<Object> namesList = new ArrayList<>();
        private final String name;

        InternalProfiler(String name) {
            this.name = name;
        }

        List<Object[]> getEventList() {
            return eventList;
        }

        @Override
        public boolean enabled() {
            return true;
        }

        @Override
        public int getCode() {
            return 0;
        }

        /**
         * Finds the param with an equals-based linear search; a new param gets the next index,
         * e.g. "a" gives 0, "b" gives 1, and "a" again gives 0.
         */
        @Override
        public int getParamCode(Object param) {
            int index = namesList.indexOf(param);
            if (index != -1) {
                return index;
            }
            index = namesList.size();
            namesList.add(param);
            return index;
        }

        @Override
        public int getWorkUnitCode(Object param) {
            return 0;
        }

        @Override
        public int getStepCode(String step) {
            return 0;
        }

        /**
         * Joins the arguments with no separator, e.g. ("load", 3) becomes "load3", stamps the
         * event with the current time and returns that string's code for later stop or step calls.
         */
        @Override
        public int start(Object... args) {
            StringBuilder sb = new StringBuilder();
            for (Object value : args) {
                sb.append(value);
            }
            eventList.add(new Object[] {EventType.START, sb.toString(), CurrentTime.millis()});
            return getParamCode(sb.toString());
        }

        /**
         * Uses the caller's timestamp, and the code comes from param itself rather than its string
         * form.
         */
        @Override
        public int start(Object param, long time) {
            eventList.add(new Object[] {EventType.START, param, time});
            return getParamCode(param);
        }

        @Override
        public int start(Object param, String step) {
            throw new PendingImplementationException();
        }

        /**
         * Reuses a name registered earlier. A code that getParamCode never returned makes
         * ArrayList.get throw IndexOutOfBoundsException, so the explicit exception is reached only
         * when the stored name is null.
         */
        @Override
        public int start(int block) {
            if (namesList.get(block) != null) {
                eventList.add(new Object[] {EventType.START, namesList.get(block), CurrentTime.millis()});
                return block;
            }
            throw new RuntimeException("Illegal parameter, there's no name associated with the key " + block);
        }

        @Override
        public int start(int param, int step) {
            throw new PendingImplementationException();
        }

        @Override
        public int start(Object param, int step) {
            throw new PendingImplementationException();
        }

        @Override
        public int start(int param, String step) {
            throw new PendingImplementationException();
        }

        /**
         * Sends every buffered event of this profiler, not only those of this block, so each stop
         * call makes one request.
         */
        @Override
        public void stop(int block) {
            if (namesList.get(block) != null) {
                eventList.add(new Object[] {EventType.STOP, namesList.get(block), CurrentTime.millis()});
                sendProfilerData(this);
                return;
            }
            throw new RuntimeException("Illegal parameter, there's no name associated with the key " + block);
        }

        @Override
        public void stop(int block, long time) {
            if (namesList.get(block) != null) {
                eventList.add(new Object[] {EventType.STOP, namesList.get(block), time});
                sendProfilerData(this);
                return;
            }
            throw new RuntimeException("Illegal parameter, there's no name associated with the key " + block);
        }

        /**
         * The block code is only checked for a name. The STEP description is the joined args, not
         * the block's name.
         */
        @Override
        public void step(int block, Object... args) {
            if (namesList.get(block) != null) {
                StringBuilder sb = new StringBuilder();
                for (Object value : args) {
                    sb.append(value);
                }
                eventList.add(new Object[] {EventType.STEP, sb.toString(), CurrentTime.millis()});
                return;
            }
            throw new RuntimeException("Illegal parameter, there's no name associated with the key " + block);
        }

        /**
         * Records the given step text with the caller's timestamp.
         */
        @Override
        public void step(int block, String step, long time) {
            if (namesList.get(block) != null) {
                eventList.add(new Object[] {EventType.STEP, step, time});
                return;
            }
            throw new RuntimeException("Illegal parameter, there's no name associated with the key " + block);
        }

        @Override
        public void step(int block, int step) {
            throw new PendingImplementationException();
        }

        /**
         * Buffered only, and sent with the next stop call; the cache flag is not used.
         */
        @Override
        public void message(Object message, boolean cache) {
            eventList.add(new Object[] {EventType.MESSAGE, message, CurrentTime.millis()});
        }

        @Override
        public void message(int param, Object message, boolean cache) {
            throw new PendingImplementationException();
        }

        @Override
        public void message(int param, int message) {
            throw new PendingImplementationException();
        }

        @Override
        public void flag(int param, int flag) {
            throw new PendingImplementationException();
        }

        @Override
        public boolean isActive() {
            throw new PendingImplementationException();        
        }

        @Override
        public void message(Object message, boolean cache, long time) {
            throw new PendingImplementationException();
        }

    }
}
