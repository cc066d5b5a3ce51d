/*
 * Turns a trace id string into a pair of longs: short hex ids are parsed as numbers, and anything
 * else is reduced to two String hash codes.
 */
package zalvovio.com.alibaba.cpc.util;

import java.math.BigInteger;

public class TraceUtil {
    /**
     * Parse traceId to long[]. 
     * <p>traceId is just like <i>9fd3ea9916375242942603470e500f</i>.
     */
    public static long[] getTraceId(String traceId) {
        if (traceId == null || traceId.isEmpty()) return new long[]{0, 0};
        // Up to 32 hex digits: the last 16 go to the second slot and any leading digits to the
        // first, so a 20-digit id puts its first 4 digits in slot 0. Ids of up to 16 digits leave
        // slot 0 at 0. longValue keeps the low 64 bits, so 16 digits above 7fffffffffffffff come
        // out negative.
        if (traceId.length() <= 32) {
            try {
                long l, h;
                if (traceId.length() <= 16) {
                    BigInteger bigint = new BigInteger(traceId, 16);
                    l = 0; 
                    h = bigint.longValue();
                } else {
                    BigInteger bigInt1 = new BigInteger(traceId.substring(0, traceId.length() - 16), 16);
                    BigInteger bigInt2 = new BigInteger(traceId.substring(traceId.length() - 16), 16);
                    l = bigInt1.longValue();
                    h = bigInt2.longValue();
                }
                return new long[] {l, h};
            } catch (NumberFormatException nfe) {
                // ignored
            }
        } 
        // For longer or non-hex ids, the first 256 characters are split in half and each half's
        // hashCode is widened to a long.
        final int max = 256;
        if (traceId.length() > max) {
            traceId = traceId.substring(0, max);
        }
        int length = traceId.length();
        long hash1 = traceId.substring(0, length / 2).hashCode();
        long hash2 = traceId.substring(length / 2, length).hashCode();
        return new long[] {hash1, hash2};
    }
}
