/*
 * Reads a Configuration, or a subclass chosen by the caller, from TOML using Jackson. snake_case
 * keys map to camelCase properties; for example, start_at_zero_second fills startAtZeroSecond.
 * Enum values match regardless of case. The stream-based read always closes its input, so the
 * path-based overload leaves no file open.
 */
package zalvovio.com.alibaba.cpc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

public class ConfigurationReader {
    private static String TEMPLATE = "cpc-configurations/template.toml";
    private static String TEMPLATE_ZH = "cpc-configurations/template-zh.toml";
    /**
     * A new mapper is built on every call, so each read gets the same settings.
     */
    private static TomlMapper mapper() {
        TomlMapper mapper = TomlMapper.builder().configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true).build();
        mapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        return mapper;
    }

    /**
     * The result is cast unchecked to C. The caller must pick a C that matches cs, or a
     * ClassCastException appears at the assignment. The stream is closed even when parsing fails.
     */
    static <C extends Configuration> C read(InputStream inputStream, Class<? extends Configuration> cs) throws IOException {
        try {
            return mapper().readerFor(cs).readValue(inputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    static <C extends Configuration> C read(Path path, Class<? extends Configuration> cs) throws IOException {
        return read(Files.newInputStream(path), cs);
    }
}
