/* Stand-in for the framework's CurrentTime: joda-time's clock, which a test can fix. */
package com.quabelix.util;

import org.joda.time.DateTimeUtils;

public final class CurrentTime {
    private CurrentTime() {
    }

    public static long millis() {
        return DateTimeUtils.currentTimeMillis();
    }
}
