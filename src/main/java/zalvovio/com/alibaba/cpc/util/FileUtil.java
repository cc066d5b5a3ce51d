/*
 * Reads text files line by line, using the platform default charset because no charset is given to
 * InputStreamReader. The Pattern variant returns the first line that the whole pattern matches.
 * Each method closes its reader through try-with-resources. A file with no qualifying line yields
 * null, or an empty list from readLines.
 */
package zalvovio.com.alibaba.cpc.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {

    public static String readFirstLine(File file) throws IOException {
        List<String> list = readLines(file, 1);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public static String readFirstLine(File file, Pattern pattern) throws IOException {
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                // matches must cover the entire line, so a pattern that fits only part of a line
                // does not count.
                if (matcher.matches()) {
                    return line;
                }
            }
            return null;
        }
    }

    public static List<String> readLines(File file, int lines) throws IOException {
        List<String> list = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            int i = 0;
            while ((line = bufferedReader.readLine()) != null) {
                if (++i <= lines) {
                    list.add(line);
                }
            }
            return list;
        }
    }

}
