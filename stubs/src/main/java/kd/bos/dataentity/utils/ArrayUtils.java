// Stand-in for the host platform's array helpers: joins two arrays.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    protected ArrayUtils() {
    }

    /** A new array of the first array's type with the elements of both. */
    public static <T> T[] addAll(T[] first, T[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
