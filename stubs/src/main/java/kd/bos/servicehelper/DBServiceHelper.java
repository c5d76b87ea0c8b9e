// Stand-in for the host platform's id service: hands out ids from the store's one sequence.
package kd.bos.servicehelper;

import host.Store;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }
}
