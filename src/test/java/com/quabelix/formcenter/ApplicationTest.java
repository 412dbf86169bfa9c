/*
 * Drives the deployed application over HTTP through WebTestSupport's shared client, covering
 * perspective commands, sign-out, uploads, cached and downloaded resources, the resource manager,
 * the pool dump and the error pages. A class-wide setup writes two files into a temporary
 * resources folder and points the resource, upload and pool properties at temporary paths and a
 * two-pool list. Every test starts without cookies, so each test that needs a user signs in first.
 */
package com.quabelix.formcenter;

import com.quabelix.dbc.impl.DBCenterImpl;
import com.quabelix.resource.FileUploadManager;
import com.quabelix.resource.ResourceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 6 to 11: the application's commands, upload, resources, resource manager, pools and error pages. */
public class ApplicationTest extends WebTestSupport {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @BeforeClass
    public static void settings() throws Exception {
        // JUnit runs the inherited startServer before this method, so these properties are set
        // while the webapp is already running and only matter to code that reads them after
        // start-up.
        File resources = FOLDER.newFolder("resources");
        Files.write(new File(resources, "report.txt").toPath(), "relatorio".getBytes(StandardCharsets.UTF_8));
        // The dot-file exists on disk, so the 403 expected for it comes from refusing it, not from
        // its absence, which gives 404.
        Files.write(new File(resources, ".hidden.txt").toPath(), "secreto".getBytes(StandardCharsets.UTF_8));
        System.setProperty(ResourceManager.RESOURCES_DIR, resources.getPath());
        System.setProperty(FileUploadManager.UPLOAD_DIR, FOLDER.newFolder("uploads").getPath());
        // Pools are comma-separated, each written as name|JDBC URL|maximum; the second entry
        // produces the dumped 'Pool: reports' with 'Maximum: 5'.
        System.setProperty(DBCenterImpl.DB_POOLS, "main|jdbc:postgresql://localhost/main|10,reports|jdbc:postgresql://localhost/reports|5");
    }

    @Test
    public void perspectiveCommandsOpenPassInputAndClose() throws Exception {
        signIn("ana", "ana123");
        assertContains(get("/start?perspective=vendas"), "<h1>Perspectiva vendas</h1>", "Usuário: ana");
        assertContains(get("/input?perspective=vendas&x=1"), "Entrada: {x=1}");
        assertContains(get("/input?perspective=compras&x=1"), "Erro crítico", "A perspectiva compras não está aberta.");
        assertContains(get("/beforeDestroy?perspective=vendas"), "A perspectiva vendas será fechada.");

        // Closing the perspective cuts the session's inactivity timeout to 10 seconds; the next
        // command on it fails and the timeout is back to 1800 seconds, both read on the server
        // side through session().
        assertContains(get("/destroy?perspective=vendas"), "A perspectiva vendas foi fechada.");
        assertEquals(10, session().getMaxInactiveInterval());
        assertContains(get("/input?perspective=vendas"), "Erro crítico");
        assertEquals(1800, session().getMaxInactiveInterval());
    }

    @Test
    public void applicationPageCarriesTheFirstRequestsParametersToStart() throws Exception {
        signIn("ana", "ana123");
        // The start link carries a seniorSession parameter instead of the perspective itself;
        // following it still opens the perspective the first request asked for.
        Matcher link = Pattern.compile("href=\"(start\\?seniorSession=[^\"]+)\"").matcher(get("/?perspective=compras"));
        assertTrue(link.find());
        assertContains(get("/" + link.group(1)), "<h1>Perspectiva compras</h1>");
    }

    @Test
    public void authenticateErrorAndLogOff() throws Exception {
        signIn("ana", "ana123");
        // The formId value is URL-encoded, %3D being '=', and comes back as the query string of
        // the redirect, which the client does not follow.
        ContentResponse redirect = send(request("/authenticate?formId=perspective%3Dvendas"));
        assertEquals(302, redirect.getStatus());
        assertTrue(redirect.getHeaders().get(HttpHeader.LOCATION).endsWith("/formcenter?perspective=vendas"));
        assertContains(get("/error?TITLE=Falha&MESSAGE=detalhe&STATUS_CODE=500"), "<h1>Falha</h1>", "<p>detalhe</p>");
        get("/logOff");
        // After logOff the root shows the login page again, so the sign-in has ended.
        assertContains(get("/"), "<h1>Login</h1>");
    }

    @Test
    public void deniedPerspectiveAndUnacceptedAgents() throws Exception {
        signIn("ana", "ana123");
        assertContains(get("/start?perspective=rh"), "<h1>Acesso negado</h1>", "Acesso negado à perspectiva rh.");
        // Setting User-Agent to null removes the header; a missing agent and one naming GbPlugin
        // both get 406, on /start and on the root.
        assertEquals(406, send(request("/start?perspective=vendas").header(HttpHeader.USER_AGENT, null)).getStatus());
        assertEquals(406, send(request("/start?perspective=vendas").agent("GbPlugin")).getStatus());
        assertEquals(406, send(request("/").agent("GbPlugin")).getStatus());
    }

    @Test
    public void uploadStoresTheFileForThePerspective() throws Exception {
        signIn("ana", "ana123");
        MultiPartContentProvider multipart = new MultiPartContentProvider();
        multipart.addFilePart("notas.txt", "notas.txt", new StringContentProvider("conteúdo", StandardCharsets.UTF_8), null);
        multipart.close();
        String answer = send(request("/upload?perspectiveId=vendas").method(HttpMethod.POST).content(multipart)).getContentAsString();
        assertEquals("{\"perspectiveId\":\"vendas\",\"fileName\":\"notas.txt\"}", answer);
        File stored = new File(System.getProperty(FileUploadManager.UPLOAD_DIR), "vendas/notas.txt");
        assertEquals("conteúdo", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));

        MultiPartContentProvider named = new MultiPartContentProvider();
        named.addFilePart("campo", "ignorado.txt", new StringContentProvider("outro"), null);
        named.close();
        // The upload parameter is encoded twice: the container turns %25C3%25B3 into %C3%B3, and
        // the expected answer shows it decoded again to ó; that name wins over the part's own file
        // name.
        answer = send(request("/upload?perspectiveId=vendas&upload=relat%25C3%25B3rio.txt").method(HttpMethod.POST)
                .content(named)).getContentAsString();
        assertEquals("{\"perspectiveId\":\"vendas\",\"fileName\":\"relatório.txt\"}", answer);
        assertTrue(new File(stored.getParentFile(), "relatório.txt").isFile());
    }

    @Test
    public void failingUploadAnswersTheErrorAsJson() throws Exception {
        signIn("ana", "ana123");
        // The body opens a part but never closes it, so multipart parsing fails and the failure
        // comes back as JSON.
        String answer = send(request("/upload?perspectiveId=vendas").method(HttpMethod.POST)
                .content(new BytesContentProvider("--b\r\nbroken".getBytes(StandardCharsets.ISO_8859_1)),
                        "multipart/form-data; boundary=b")).getContentAsString();
        assertContains(answer, "\"errorMessage\":\"org.apache.commons.fileupload", "\"errorStack\":");
    }

    @Test
    public void resourcesComeWithCacheHeadersAndDownloadsAsAttachments() throws Exception {
        signIn("ana", "ana123");
        ContentResponse root = send(request("/"));
        assertEquals("no-cache", root.getHeaders().get(HttpHeader.CACHE_CONTROL));

        ContentResponse css = send(request("/style.css"));
        // Static resources get a max-age of 120 seconds; only the prefix is checked.
        assertTrue(css.getHeaders().get(HttpHeader.CACHE_CONTROL).startsWith("max-age=120"));
        assertEquals("text/css", css.getMediaType());
        assertTrue(css.getHeaders().containsKey(HttpHeader.LAST_MODIFIED.asString()));

        ContentResponse missing = send(request("/missing.css"));
        assertEquals(404, missing.getStatus());
        assertContains(missing.getContentAsString(), "Relatório de erro", "Resource not found: /missing.css", "Status: 404");

        ContentResponse download = send(request("/?download=report.txt"));
        assertEquals("attachment; filename=\"report.txt\"", download.getHeaders().get("Content-Disposition"));
        assertEquals("relatorio", download.getContentAsString());

        get("/?selenium-mode=true");
        // selenium-mode is kept in the session: this later request without the parameter gets no
        // Cache-Control at all.
        assertNull(send(request("/style.css")).getHeaders().get(HttpHeader.CACHE_CONTROL));
    }

    @Test
    public void lastModifiedIsSentOnlyWithinASession() throws Exception {
        // Neither request signs in; the first has no session cookie and gets no Last-Modified,
        // while the second sends the cookie the first answer set and gets one.
        assertFalse(send(request("/style.css")).getHeaders().containsKey(HttpHeader.LAST_MODIFIED.asString()));
        assertTrue(send(request("/style.css")).getHeaders().containsKey(HttpHeader.LAST_MODIFIED.asString()));
    }

    @Test
    public void resourceManagerSendsAllowedResourcesOnly() throws Exception {
        ContentResponse resource = send(request("/resmanager/report.txt"));
        assertEquals("relatorio", resource.getContentAsString());
        assertEquals("text/plain", resource.getMediaType());
        assertEquals(404, send(request("/resmanager/unknown.txt")).getStatus());
        assertEquals(403, send(request("/resmanager/.hidden.txt")).getStatus());
    }

    @Test
    public void dumpPoolInfoListsTheConfiguredPools() throws Exception {
        signIn("ana", "ana123");
        assertContains(get("/dumpPoolInfo"), "Pool: main", "Pool: reports", "Maximum: 5<br>");
        String one = get("/dumpPoolInfo?database=main");
        // A pool not used yet shows no connections in use or idle, and the other pool is left out.
        assertContains(one, "URL: jdbc:postgresql://localhost/main<br>", "In use: 0<br>", "Idle: 0<br>");
        assertFalse(one.contains("reports"));
        assertContains(get("/dumpPoolInfo?database=nope"), "No connection pool for database nope.");
    }

    @Test
    public void containerErrorsRenderThroughTheErrorPageHandler() throws Exception {
        signIn("ana", "ana123");
        // Downloading an absent file gives 500, unlike a missing static resource, which gives 404.
        ContentResponse failure = send(request("/?download=unknown.txt"));
        assertEquals(500, failure.getStatus());
        assertContains(failure.getContentAsString(), "<h1>Relatório de erro</h1>", "Status: 500");

        // The /overloaded servlet from WebTestSupport throws RejectedExecutionException, which is
        // rendered as 503 with the exception message.
        ContentResponse overloaded = send(request("/overloaded"));
        assertEquals(503, overloaded.getStatus());
        assertContains(overloaded.getContentAsString(), "O sistema está sobrecarregado.", "<p>fila cheia</p>", "Status: 503");
    }

    private static javax.servlet.http.HttpSession session() {
        String id = sessionId();
        // The cookie value carries a suffix after its first '.' that the handler's session id
        // lacks, so that part is cut off; a value without '.' makes indexOf return -1 and
        // substring throw.
        return webapp.getSessionHandler().getSession(id.substring(0, id.indexOf('.')));
    }
}
