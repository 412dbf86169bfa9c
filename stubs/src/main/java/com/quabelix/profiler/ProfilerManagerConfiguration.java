/* Stand-in for the framework's profiler configuration: the output file is PROFILER_FILE, by default under java.io.tmpdir. */
package com.quabelix.profiler;

import java.io.File;

public final class ProfilerManagerConfiguration {
    public static final String PROFILER_FILE = "PROFILER_FILE";

    private ProfilerManagerConfiguration() {
    }

    public static ProfilerManagerConfiguration getDefault() {
        return new ProfilerManagerConfiguration();
    }

    public File getOutputFile() {
        return new File(System.getProperty(PROFILER_FILE,
                new File(System.getProperty("java.io.tmpdir"), "formcenter-profiler.txt").getPath()));
    }
}
