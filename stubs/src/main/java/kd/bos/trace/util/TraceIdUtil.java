// Stand-in for the platform: trace ids; each call is taken as a new request and gets a new id.
package kd.bos.trace.util;

import java.util.concurrent.atomic.AtomicLong;

public class TraceIdUtil {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long getCurrentTraceId() {
        return NEXT.incrementAndGet();
    }
}
