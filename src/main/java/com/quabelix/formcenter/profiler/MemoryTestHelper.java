package com.quabelix.formcenter.profiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Class for memory test.
 */
public class MemoryTestHelper {
    public enum ProcessProperty {
        NAME,
        PID,
        SESSION_NAME,
        SESSION,
        MEMORY,
        STATUS,
        USER,
        CPU_TIME,
        TITLE
    }

    private static final String EXEC_COMMAND = "tasklist.exe /nh /v /fo csv";

    /**
     * Retrieve memory used by a process
     *
     * @param name The process name
     * @return Amount of memory used in kilobytes
     */
    public static long getProcessMemory(String name) {
        Collection<Map<ProcessProperty, String>> processes = readProcesses();
        long memory = 0;
        for (Map<ProcessProperty, String> map : processes) {
            if (name.equals(map.get(ProcessProperty.NAME))) {
                String mem = map.get(ProcessProperty.MEMORY);

                // by default, the numbers are formated using Locale default
                // So, first parse using the number format, then use .toString
                // to get the exact string and then pass to long, that accepts
                // Locale independent string as a parameter. This two steps
                // are required because NumberFormat does not return a long
                // value

                try {
                    memory += Long.parseLong(NumberFormat.getNumberInstance().parse(mem.substring(0, mem.length() - 2))
                            .toString());
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return memory;
    }
    
    public static long getVmMemory(){
        //prepara para medir
        System.gc();

        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static String parseValue(String value) {
        return value.substring(1, value.length() - 1);
    }

    private static Collection<Map<ProcessProperty, String>> readProcesses() {
        List<Map<ProcessProperty, String>> processes = new ArrayList<Map<ProcessProperty, String>>();
        
        Process exec;
        try {
            exec = Runtime.getRuntime().exec(EXEC_COMMAND);
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }

                EnumMap<ProcessProperty, String> map = new EnumMap<MemoryTestHelper.ProcessProperty, String>(
                        ProcessProperty.class);
                String[] properties = line.split("(?<=\"),(?=\")");

                map.put(ProcessProperty.NAME, parseValue(properties[0]));
                map.put(ProcessProperty.PID, parseValue(properties[1]));
                map.put(ProcessProperty.SESSION_NAME, parseValue(properties[2]));
                map.put(ProcessProperty.SESSION, parseValue(properties[3]));
                map.put(ProcessProperty.MEMORY, parseValue(properties[4]));
                map.put(ProcessProperty.STATUS, parseValue(properties[5]));
                map.put(ProcessProperty.USER, parseValue(properties[6]));
                map.put(ProcessProperty.CPU_TIME, parseValue(properties[7]));
                map.put(ProcessProperty.TITLE, parseValue(properties[8]));

                processes.add(map);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return processes;
    }
}
