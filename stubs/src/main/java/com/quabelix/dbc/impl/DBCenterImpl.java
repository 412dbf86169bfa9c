/*
 * Stand-in for the framework's database center. It opens no connections: its pools are those that the
 * setting DB_POOLS names, as name|url|maximum separated by commas, each with no connection in use or idle.
 */
package com.quabelix.dbc.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;

public final class DBCenterImpl {
    public static final String DB_POOLS = "DB_POOLS";

    private DBCenterImpl() {
    }

    /** Writes the pools, or only the one of that database when it is not null. */
    public static void dumpPoolInfo(String database, OutputStream out, String lineSeparator, String poolSeparator)
            throws IOException {
        StringBuilder text = new StringBuilder();
        for (String pool : StringUtils.split(System.getProperty(DB_POOLS, ""), ",")) {
            String[] fields = StringUtils.stripAll(pool.split("\\|"));
            if (database == null || database.equals(fields[0])) {
                text.append("Pool: ").append(fields[0]).append(lineSeparator)
                        .append("URL: ").append(fields[1]).append(lineSeparator)
                        .append("In use: 0").append(lineSeparator)
                        .append("Idle: 0").append(lineSeparator)
                        .append("Maximum: ").append(fields[2]).append(lineSeparator)
                        .append(poolSeparator);
            }
        }
        if (text.length() == 0) {
            text.append(database == null ? "No connection pool." : "No connection pool for database " + database + ".")
                    .append(lineSeparator);
        }
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
