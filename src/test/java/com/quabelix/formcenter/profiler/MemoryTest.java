/*
 * Checks MemoryUse's capture modes against the helper and the JVM, and its summary figures over
 * known captures.
 */
package com.quabelix.formcenter.profiler;

import com.quabelix.formcenter.profiler.MemoryUse.MemoryReaderType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 14: MemoryUse and MemoryTestHelper, with stubs/bin/tasklist.exe on the PATH. */
public class MemoryTest {

    @Test
    public void clientCaptureSumsTheNamedProcessesInBytes() {
        long kilobytes = MemoryTestHelper.getProcessMemory("java");
        assertTrue(kilobytes > 0);
        MemoryUse use = new MemoryUse(true, MemoryReaderType.CLIENT, "java");
        long bytes = use.captureMemory();
        assertEquals(0, bytes % 1024);
        // Client capture is in bytes, a multiple of 1024, and within a factor of two of the
        // helper's kilobyte figure read just before.
        assertTrue(bytes > kilobytes * 1024 / 2 && bytes < kilobytes * 1024 * 2);
        assertEquals(0, MemoryTestHelper.getProcessMemory("no-such-process"));
        long used = new MemoryUse(false, MemoryReaderType.SERVER, null).captureMemory();
        assertTrue(used > 0 && used <= Runtime.getRuntime().totalMemory());
    }

    @Test
    public void summaryRulesOverTheCaptures() {
        MemoryUse use = new MemoryUse(true, MemoryReaderType.SERVER, null);
        // Without captures the maximum is -1.
        assertEquals(-1, use.maxCapture());
        use.putManualCapture(4096L);
        use.putManualCapture(1024L);
        use.putManualCapture(7168L);
        // For 4096, 1024 and 7168: the average is 12288 / 3 = 4096, the last difference is 7168 −
        // 1024 = 6144, and first to last is 7168 − 4096 = 3072; toString prints bytes / 1024 as
        // kb.
        assertEquals(4096, use.average());
        assertEquals(7168, use.maxCapture());
        assertEquals(1024, use.minCapture());
        assertEquals(6144, use.diferenceLastInterval());
        assertEquals(3072, use.diferenceFirstLastInterval());
        assertTrue(use.toString(), use.toString().startsWith("averageOfAllSnapshot: 4 kb\ndiferenceLastInterval: 6 kb\n"));
        assertTrue(use.toString().endsWith("Marcações:\n4 kb\n1 kb\n7 kb\n"));
        use.clearCaptures();
        assertEquals(0, use.average());
        assertEquals(0, use.diferenceFirstLastInterval());
    }
}
