/*
 * Checks the profiler servlet both through RemoteProfilerHelper and by posting its actions and
 * event XML directly, then reads the profile file it writes. JUnit runs the inherited startServer
 * before settings, so the file property is set while the webapp already runs.
 */
package com.quabelix.formcenter.profiler;

import com.quabelix.formcenter.WebTestSupport;
import com.quabelix.profiler.IProfiler;
import com.quabelix.profiler.ProfilerManagerConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 12 and 13: FormcenterProfilerServlet and RemoteProfilerHelper. */
public class ProfilerTest extends WebTestSupport {
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    @BeforeClass
    public static void settings() throws Exception {
        System.setProperty(ProfilerManagerConfiguration.PROFILER_FILE, FOLDER.newFile("profile.txt").getPath());
    }

    @Test
    public void remoteProfilerSendsBlocksAndStepsIntoTheProfileFile() throws Exception {
        // The helper is pointed at the servlet's URL on this test server.
        RemoteProfilerHelper helper = new RemoteProfilerHelper(base + "/profiler");
        helper.startProfiler();
        IProfiler profiler = helper.profiler("cliente");
        int load = profiler.start("carga");
        profiler.step(load, "leitura", System.currentTimeMillis());
        profiler.stop(load);
        // Starting from the id of a stopped block opens a new block with the same name, seen as
        // the second carga line.
        profiler.stop(profiler.start(load));
        int outer = profiler.start("pedido");
        int inner = profiler.start("itens");
        profiler.stop(inner);
        profiler.step(outer, "conferência & ajuste", System.currentTimeMillis());
        profiler.stop(outer);
        int save = profiler.start("gravacao");
        profiler.stop(save, System.currentTimeMillis());
        helper.stopProfiler();

        File file = new File(helper.profileFile());
        assertEquals(System.getProperty(ProfilerManagerConfiguration.PROFILER_FILE), file.getPath());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The seven lines come in this order: carga with its step, carga again, pedido with its
        // step, then itens and gravacao; an enclosing block and its steps come before a block
        // nested in it, although itens stopped first.
        assertEquals(7, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("profiler=ProfilerClient thread=ThreadProfiler block=carga "));
        assertTrue(lines.get(1), lines.get(1).startsWith("  step=leitura time="));
        assertTrue(lines.get(2), lines.get(2).contains(" block=carga "));
        String outerLine = lines.get(3);
        assertTrue(outerLine, outerLine.contains(" block=pedido "));
        long start = Long.parseLong(outerLine.replaceAll(".* start=(\\d+) .*", "$1"));
        // The stop pattern also accepts a negative number, while start must be plain digits.
        assertTrue(outerLine, Long.parseLong(outerLine.replaceAll(".* stop=(-?\\d+) .*", "$1")) >= start);
        assertTrue(lines.get(4), lines.get(4).startsWith("  step=conferência & ajuste time="));
        assertTrue(lines.get(5), lines.get(5).contains(" block=itens "));
        assertTrue(lines.get(6), lines.get(6).contains(" block=gravacao "));
    }

    @Test
    public void servletAnswersEachActionAndRefusesBadInput() throws Exception {
        assertEquals("Profiler started.", post("/profiler", "action", "start"));
        assertEquals("Action pause is unknown.", post("/profiler", "action", "pause"));
        assertEquals("xmlData parameter is NULL.", post("/profiler"));
        // Malformed XML is answered with text starting with error and CRLF, while well-formed
        // events give ok.
        assertTrue(post("/profiler", "xmlData", "<events><event type=\"START\">").startsWith("error\r\n"));
        assertEquals("ok", post("/profiler", "xmlData", "<events><event type=\"START\"><description>ação</description>"
                + "<block>1</block><time>5</time></event><event type=\"STOP\"><description>a</description>"
                + "<block>2</block><time>9</time></event></events>"));
        assertEquals("Profiler stoped.", post("/profiler", "action", "stop"));
        // After stop, posted events are refused as disabled.
        assertEquals("Profiler is disabled.", post("/profiler", "xmlData", "<events/>"));
        String path = post("/profiler", "action", "profilerFile");
        // The file line joins a START and a STOP event: time is stop minus start, 9 − 5 = 4, and
        // the name is the START event's description.
        assertTrue(Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).get(0).contains(" block=ação start=5 stop=9 time=4"));
    }
}
