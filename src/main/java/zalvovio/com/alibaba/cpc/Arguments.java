/*
 * Turns the agent argument string or a settings map into an AgentConfiguration plus local output
 * settings, recording failure in ok and error rather than throwing. parse splits the string into
 * key/value pairs and then picks the configuration source: a file named by configuration_path, the
 * given map, or environment and system variables on top of a default configuration.
 * parseAgentConfig fills in appName, asmDumpPath and log defaults, and normalize checks the chosen
 * output target and sets ok. selectHandler then picks a handler in the same target order that
 * normalize used.
 */
package zalvovio.com.alibaba.cpc;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zalvovio.com.alibaba.cpc.config.ConfigProvider;
import zalvovio.com.alibaba.cpc.config.ConfigurationAdapter;
import zalvovio.com.alibaba.cpc.util.UnitConverter;

class Arguments {

    private static final String EMPTY = "";

    public static final String CONF_PATH_NAME = "configuration_path";

    /**
     * Null when configuration loading failed; callers check ok before using it.
     */
    AgentConfiguration configuration;
    /**
     * Set only by normalize when no error was recorded, so any early return leaves it false.
     */
    boolean ok;
    String error;
    /**
     * destDir and destName are set only for the local-file target; destName stays null when the
     * destination is an existing directory.
     */
    File destDir;
    String destName;
    /**
     * Filled only for the local-file target; stays 0 for upload and OSS.
     */
    long maxFileSize = 0;
    int maxFileNumber = 0;

    static Arguments parse(final String argStr, boolean attach) {
        return parse(argStr, null, attach);
    }

    static Arguments parse(Map<String, String> config, boolean attach) {
        return parse(null, config, attach);
    }

    static Arguments parse(boolean attach) {
        return parse(null, null, attach);
    }

    static Arguments parse(String argStr, final Map<String, String> config, boolean attach) {
        final Arguments arguments = new Arguments();

        // get is overridden to return a trimmed value and "" for a missing key, so lookups never
        // return null; keys are not trimmed, so a space after a comma becomes part of the key.
        final Map<String, String> map = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, EMPTY).trim();
            }
        };

        // parse agent args
        if (argStr != null && !(argStr = argStr.trim()).isEmpty()) {
            // Entries split on commas and each entry on its first '='; for example,
            // "configuration_path=a.yml,verbose" gives configuration_path=a.yml and verbose=true.
            String[] entries = argStr.split(",");
            for (String e : entries) {
                int i = e.indexOf('=');
                // An entry whose '=' is first or last, such as "=x" or "x=", is kept whole as a
                // flag key with value true.
                if (i > 0 && i < e.length() - 1) {
                    map.put(e.substring(0, i), e.substring(i + 1));
                } else {
                    // boolean condition
                    map.put(e, "true");
                }
            }
        }

        String pathValue = map.get(CONF_PATH_NAME);

        ConfigProvider provider;

        try {

            // Without a path, a non-empty map is passed along with a default configuration,
            // otherwise environment and system settings are read; with a path, the file is the
            // source.
            if (pathValue.isEmpty()) {

                // In attach mode this throws, so an attach needs configuration_path; the message
                // ends up in error.
                AgentConfiguration defaultAgentConf = parseAgentConfig(null, attach);

                if (config != null && !config.isEmpty()) {

                    provider = ConfigProvider.create(config, defaultAgentConf);
                } else {
                    // parse env variables and system variables
                    provider = ConfigProvider.createWithDefault(defaultAgentConf);
                }
            } else {
                AgentConfiguration agentConf = parseAgentConfig(pathValue, attach);
                provider = ConfigProvider.create(agentConf);
            }
        } catch (Exception e) {
            // Any failure here returns with ok false and configuration null.
            arguments.error = e.getMessage();
            return arguments;
        }

        ConfigurationAdapter adapter = new ConfigurationAdapter(provider);
        arguments.configuration = adapter.build();

        // normalize sets ok; errors found there leave configuration set but ok false.
        arguments.normalize(attach);

        return arguments;
    }

    /**
     * Loads the file at pathValue, or creates a fresh AgentConfiguration when none is given
     * (allowed only outside attach mode), then fills in defaults. A missing file or a directory
     * throws with a short message; read errors are wrapped with their cause.
     */
    private static AgentConfiguration parseAgentConfig(String pathValue, boolean attach) {

        Path path = null;
        boolean useDefault = false;

        if (pathValue == null || pathValue.isEmpty()) {
            // attach mode must have configuration path
            if (attach) {
                throw new RuntimeException("Should specify a configuration path");
            }
            useDefault = true;

        } else {

            path = Paths.get(pathValue);
            File file = path.toFile();

            if (!file.exists()) {
                throw new RuntimeException("Configuration doesn't exist");
            }

            if (file.isDirectory()) {
                throw new RuntimeException("Illegal configuration");
            }
        }

        AgentConfiguration configuration;

        if (useDefault) {
            configuration = new AgentConfiguration();
        } else {
            try {
                configuration = AgentConfiguration.readFrom(path);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse configuration: " + e.getMessage(), e);
            }
        }

        // check configuration
        AgentConfiguration.Agent agent = configuration.getAgent();

        String appName = agent.getAppName();
        if (appName == null || appName.isEmpty()) {
            try {
                // if no app name specified, append host and command as app name
                appName = InetAddress.getLocalHost().getHostAddress();
                String command = System.getProperty("sun.java.command");
                if (command != null) {
                    String[] ss = command.split(" ");
                    if (ss.length > 0) {
                        appName = appName + "-" + ss[0];
                    }
                }
            } catch (UnknownHostException e) {
                appName = "UNNAMED-APP";
            }
            agent.setAppName(appName);
        }

        if (agent.isDumpAsmResult()) {
            String asmDumpPath = agent.getAsmDumpPath();
            if (asmDumpPath == null || asmDumpPath.isEmpty()) {
                asmDumpPath = System.getProperty("user.home");
                agent.setAsmDumpPath(asmDumpPath);
            }
        }

        Configuration.Log log = configuration.getLog();

        // Defaults are cpc.log in the user's home directory and level INFO, also applied when the
        // value is blank.
        if (log.getLogFile() == null || log.getLogFile().trim().isEmpty()) {
            log.setLogFile(Paths.get(System.getProperty("user.home"), "cpc.log").toString());
        }
        if (log.getLevel() == null || log.getLevel().trim().isEmpty()) {
            log.setLevel("INFO");
        }

        return configuration;
    }

    /**
     * Validates the target in the same order as selectHandler: uploadServer, then ossEndpoint,
     * then local files. Errors are collected in error rather than thrown, and a later check can
     * overwrite an earlier message.
     */
    private void normalize(boolean attach) {

        AgentConfiguration.Agent agent = configuration.getAgent();
        if (agent.getUploadServer() != null && !agent.getUploadServer().isEmpty()) {

            String uploadServer = agent.getUploadServer().trim();

            // normalize upload server
            if (!uploadServer.startsWith("http")) {
                uploadServer = "http://" + uploadServer;
            }
            agent.setUploadServer(uploadServer);

        } else if (agent.getOssEndpoint() != null && !agent.getOssEndpoint().isEmpty()) {

            if (agent.getOssKey() == null || agent.getOssKey().isEmpty()
                    || agent.getOssSecret() == null || agent.getOssSecret().isEmpty()
                    || agent.getOssBucket() == null || agent.getOssBucket().isEmpty()) {
                error = "OSS configuration is incomplete";
            }

        } else {

            maxFileSize = UnitConverter.getMemorySize(agent.getMaxFileSize());
            maxFileNumber = agent.getMaxFileNumber();

            // Destination handling still runs after this error, but ok stays false.
            if (maxFileSize < 0 || maxFileNumber < 0) {
                error = "Max file size or max file number is negative";
            }

            if (agent.getDestination() == null || agent.getDestination().isEmpty()) {
                agent.setDestination(System.getProperty("user.dir"));
            }

            // For example, "/data/out/app.jfr" with /data/out existing and no such file gives
            // destDir /data/out and destName app.jfr; a bare "app.jfr" that does not exist has no
            // parent and fails.
            File dest = Paths.get(agent.getDestination()).toFile();
            if (dest.exists()) {
                if (dest.isDirectory()) {
                    destDir = dest;
                } else {
                    // should has a directory
                    destDir = dest.getParentFile();
                    destName = dest.getName();
                }
            } else {
                File dir = dest.getParentFile();
                if (dir == null || !dir.exists()) {
                    error = "Destination is illegal";
                } else {
                    destDir = dir;
                    destName = dest.getName();
                }
            }
        }

        if (error == null) {
            ok = true;
        }
    }

    ProfileHandler selectHandler() {

        // Alias needed because inside the anonymous ObjectKeyGenerator below, this would mean the
        // generator, not these Arguments.
        Arguments arguments = this;

        AgentConfiguration.Agent agent = configuration.getAgent();

        // upload server first, then OSS, otherwise the default handler

        if (agent.getUploadServer() != null && !agent.getUploadServer().isEmpty()) {

            return new UploadHandler(this);

        } else if (agent.getOssEndpoint() != null && !agent.getOssEndpoint().isEmpty()) {

            return new OSSHandler(
                    agent.getOssEndpoint(),
                    agent.getOssKey(),
                    agent.getOssSecret(),
                    agent.getOssBucket(),
                    new OSSHandler.ObjectKeyGenerator() {
                        @Override
                        public String gen(Date from, Date to) {
                            // Object keys are built from the end time alone; from is not used.
                            return Utils.buildProfileName(arguments, to);
                        }
                    }
            );
        }
        return new DefaultHandler(this);
    }
}
