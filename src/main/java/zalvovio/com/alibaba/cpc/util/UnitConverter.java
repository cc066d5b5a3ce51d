/*
 * Converts a size string with an optional K, M, G or T unit into a byte count, multiplying by the
 * matching power of 1024.
 */
package zalvovio.com.alibaba.cpc.util;

public class UnitConverter {
    private static final long KILO = 1024;
    private static final long MEGA = 1024L * KILO;
    private static final long GIGA = 1024L * MEGA;
    private static final long TERA = 1024L * GIGA;
    private static final char[] UNITS = {'B', 'K', 'M', 'G', 'T'};
    /**
     * 将字符串表示的内存大小转化为字节数(bytes)<br>
     * 
     * <p>所有可以解析的单位(不区分大小写, 以1024为进制): <br>
     * <ul>
     * <li>T (Tera)</li>
     * <li>G (Giga)</li>
     * <li>M (Mega)</li>
     * <li>K (Kilo)</li>
     * <li>B (Byte)</li>
     * </ul>
     * 
     * @param size 
     *      如 "23 K", "4KB"; 可以不带单位(默认为字节)
     * @return the number of bytes
     */
    public static long getMemorySize(String size) {
        if (size == null || size.isEmpty()) throw new IllegalArgumentException("size is null or empty");
        size = size.trim();
        // Inner spaces are removed too, so "23 K" becomes "23K".
        size = size.replaceAll(" ", "");
        // A trailing b or B is dropped before the unit check, so "4KB" becomes "4K" and "512b"
        // becomes "512".
        if (size.endsWith("b") || size.endsWith("B")) {
            size = size.substring(0, size.length() - 1);
        }
        
        int length = size.length();
        char last = size.charAt(length - 1);
        char unit = 0;
        // Lower-case letters are shifted to upper case by subtracting 32, e.g. 'k' (107) becomes
        // 'K' (75).
        if (last > 'Z') last -= 32; 
        for (char c : UNITS) {
            if (c == last) {
                unit = last;
                size = size.substring(0, length - 1);
                break;
            }
        }
        
        // With no unit letter, a trailing digit means plain bytes and any other character is
        // rejected.
        if (unit == 0) {
            if (last >= '0' && last <= '9') {
                return Long.parseLong(size);
            } else {
                throw new IllegalArgumentException("unit " + size.charAt(length - 1) + " is out of range");
            }
        } else {
            // Multiplies by the unit's power of 1024, e.g. "23K" gives 23 times 1024, which is
            // 23,552.
            long n = Long.parseLong(size);
            switch (unit) {
            case 'B':
                return n;
            case 'K':
                return n * KILO;
            case 'M':
                return n * MEGA;
            case 'G':
                return n * GIGA;
            case 'T':
                return n * TERA;
            default:
                throw new IllegalArgumentException("unit " + unit + " is out of range");
            }
        }
    }
}
