/*
 * Builds a long array with one slot per thread, each preset to a default value, and rejects a null
 * or empty thread array.
 */
package zalvovio.com.alibaba.cpc.util;

import java.util.Arrays;

public class Tools {
    public static long[] createArray(Thread[] threads, long defaultValue) {
        if (threads == null || threads.length == 0) {
            throw new IllegalArgumentException("threads can not be null or empty");
        }
        long[] arr = new long[threads.length];
        Arrays.fill(arr, defaultValue);
        return arr;
    }
}
