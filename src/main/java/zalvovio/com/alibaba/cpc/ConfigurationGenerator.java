/*
 * Copies a bundled TOML configuration template line by line to standard output, or to
 * configuration.toml inside a directory given as the first argument. The Chinese template is
 * chosen when the default locale's country is CN. When a directory is given, the template's
 * commented-out destination line is replaced by an active setting naming that directory.
 */
package zalvovio.com.alibaba.cpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Objects;

public class ConfigurationGenerator {
    private static final String DEFAULT_TEMPLATE = "cpc-configurations/configuration_template.toml";
    private static final String DEFAULT_TEMPLATE_ZH = "cpc-configurations/configuration_template_zh.toml";

    public static void main(String[] args) throws Exception {
        generate(args);
    }

    public static void generate(String[] args) throws Exception {
        String countryCode = Locale.getDefault().getCountry();
        String resourceName = "CN".equalsIgnoreCase(countryCode) ? DEFAULT_TEMPLATE_ZH : DEFAULT_TEMPLATE;
        // requireNonNull turns a template missing from the classpath into an immediate
        // NullPointerException, before any output is opened.
        BufferedReader in = new BufferedReader(new InputStreamReader(Objects.requireNonNull(ConfigurationGenerator.class.getClassLoader().getResourceAsStream(resourceName))));
        String destination = args.length > 0 ? args[0] : null;
        PrintWriter out = null;
        try {
            // The file path is the argument plus the platform separator. For example, the argument
            // /tmp/cpc writes /tmp/cpc/configuration.toml on Unix.
            out = args.length > 0 ?
                    new PrintWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(destination + File.separator + "configuration.toml")))) :
                    new PrintWriter(System.out);
            String line;
            while ((line = in.readLine()) != null) {
                // Only an exact match of the commented template line is replaced, so any change to
                // its spacing or quotes in the template stops the substitution. The directory is
                // inserted as given.
                if (destination != null && line.equals("# destination = ''")) {
                    line = "destination = '" + destination + "'";
                }
                out.println(line);
            }
        } finally {
            in.close();
            // PrintWriter buffers its output, so closing it here is what flushes it to the file or
            // console.
            if (out != null) {
                out.close();
            }
        }
    }
}
