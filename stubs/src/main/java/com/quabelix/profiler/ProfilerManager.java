/*
 * Stand-in for the framework's ProfilerManager: while started, its profilers record blocks with their
 * steps and times; stop writes every block to the output file, one line a block and one a step.
 */
package com.quabelix.profiler;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProfilerManager {
    private static final Map<String, RecordingProfiler> PROFILERS = new LinkedHashMap<String, RecordingProfiler>();
    private static boolean enabled;

    private ProfilerManager() {
    }

    public static synchronized void start() {
        PROFILERS.clear();
        enabled = true;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void stop() throws IOException {
        enabled = false;
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(
                ProfilerManagerConfiguration.getDefault().getOutputFile().toPath(), StandardCharsets.UTF_8))) {
            for (RecordingProfiler profiler : PROFILERS.values()) {
                for (Block block : profiler.blocks) {
                    out.println("profiler=" + profiler.name + " thread=" + profiler.thread + " block=" + block.description
                            + " start=" + block.start + " stop=" + block.stop + " time=" + (block.stop - block.start));
                    for (String step : block.steps) {
                        out.println("  " + step);
                    }
                }
            }
        }
    }

    /** The profiler of that name and thread, made when create is true; null otherwise. */
    public static synchronized IProfiler profiler(String name, boolean create, String thread) {
        String key = name + "\n" + thread;
        RecordingProfiler profiler = PROFILERS.get(key);
        if (profiler == null && create) {
            profiler = new RecordingProfiler(name, thread);
            PROFILERS.put(key, profiler);
        }
        return profiler;
    }

    private static final class Block {
        private final String description;
        private final long start;
        private long stop;
        private final List<String> steps = new ArrayList<String>();

        Block(String description, long start) {
            this.description = description;
            this.start = start;
        }
    }

    private static final class RecordingProfiler implements IProfiler {
        private final String name;
        private final String thread;
        private final List<Block> blocks = new ArrayList<Block>();

        RecordingProfiler(String name, String thread) {
            this.name = name;
            this.thread = thread;
        }

        public int start(Object param, long time) {
            synchronized (ProfilerManager.class) {
                blocks.add(new Block(String.valueOf(param), time));
                return blocks.size() - 1;
            }
        }

        public void stop(int block, long time) {
            synchronized (ProfilerManager.class) {
                blocks.get(block).stop = time;
            }
        }

        public void step(int block, String step, long time) {
            synchronized (ProfilerManager.class) {
                Block current = blocks.get(block);
                current.steps.add("step=" + step + " time=" + (time - current.start));
            }
        }
    }
}
