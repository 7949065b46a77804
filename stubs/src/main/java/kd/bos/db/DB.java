// Stand-in for the platform: id generation (one counter for all tables).
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT = new AtomicLong(100000000L);

    public static long genLongId(String tableName) {
        return NEXT.getAndIncrement();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.getAndIncrement();
        }
        return ids;
    }
}
