/*
 * Runs one embedded Jetty per test class and gives subclasses request helpers over a single shared
 * HttpClient, whose cookie store acts as the browser's session. All fields are static, so every
 * test of a class shares the server, its webapp and the client; newBrowser runs before and after
 * each test to drop cookies and restore the system clock. The webapp also gets an /overloaded
 * servlet that throws on every request.
 */
package com.quabelix.formcenter;

import java.net.HttpCookie;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.FormContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.webapp.WebAppContext;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real web.xml in an embedded Jetty at /formcenter on a free port, and speaks HTTP to it
 * keeping the session cookie.
 */
public abstract class WebTestSupport {
    protected static Server server;
    protected static WebAppContext webapp;
    protected static HttpClient client;
    protected static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the connector for base.
        server = new Server(0);
        webapp = new WebAppContext("src/main/webapp", "/formcenter");
        // The webapp loads classes through the test class path first, so the project's compiled
        // classes are used.
        webapp.setParentLoaderPriority(true);
        webapp.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                throw new RejectedExecutionException("fila cheia");
            }
        }), "/overloaded");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/formcenter";
        client = new HttpClient();
        // Redirects are not followed, so tests can check a 302 and its Location themselves.
        client.setFollowRedirects(false);
        client.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        client.stop();
        server.stop();
    }

    @Before
    @After
    public void newBrowser() {
        client.getCookieStore().removeAll();
        DateTimeUtils.setCurrentMillisSystem();
    }

    protected static Request request(String path) {
        return client.newRequest(base + path);
    }

    protected static ContentResponse send(Request request) throws Exception {
        return request.send();
    }

    protected static String get(String path) throws Exception {
        return send(request(path)).getContentAsString();
    }

    /** Posts the form fields, given as name, value, name, value... */
    protected static String post(String path, String... fields) throws Exception {
        Fields form = new Fields();
        // Fields come in name/value pairs; an odd count makes fields[i + 1] throw. For example,
        // post(path, "user", "x") posts the single field user=x.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return send(request(path).method(HttpMethod.POST).content(new FormContentProvider(form))).getContentAsString();
    }

    /** Signs in and asserts that the renderer's next-step page came back. */
    protected static void signIn(String user, String password) throws Exception {
        assertNextStep(post("/", "user", user, "password", password));
    }

    protected static void assertNextStep(String page) {
        // The page is the failure message, so a failing test prints what came back.
        assertTrue(page, page.contains("<h1>Continuar</h1>"));
    }

    protected static void assertContains(String page, String... texts) {
        for (String text : texts) {
            assertTrue("missing '" + text + "' in " + page, page.contains(text));
        }
    }

    protected static String sessionId() {
        for (HttpCookie cookie : client.getCookieStore().getCookies()) {
            if ("JSESSIONID".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** Restarts the web application, with its listener's start-up. */
    protected static void restartWebapp() throws Exception {
        // Stopping and starting the context runs its start-up again with the current system
        // properties.
        webapp.stop();
        webapp.start();
    }
}
