/*
 * Adds agent-specific settings to the shared Configuration, loaded from a file by readFrom through
 * ConfigurationReader. The nested Agent holds plain fields whose defaults apply when the source
 * leaves them out; Arguments later fills in appName, destination and asmDumpPath and checks which
 * output target is set.
 */
package zalvovio.com.alibaba.cpc;

import java.io.IOException;
import java.nio.file.Path;

public class AgentConfiguration extends Configuration {

    /**
     * Created eagerly, so getAgent returns a usable default unless setAgent replaces it.
     */
    private Agent agent = new Agent();

    public static AgentConfiguration readFrom(Path path) throws IOException {
        return ConfigurationReader.read(path, AgentConfiguration.class);
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    /**
     * Within this file the name Agent means this nested settings class, not the package's agent
     * entry class.
     */
    public static class Agent {

        /**
         * When empty, Arguments builds a name from the local host address and the first token of
         * the java command line.
         */
        private String appName;

        private String uploadServer;

        /**
         * Used only when uploadServer is empty; Arguments then requires ossKey, ossSecret and
         * ossBucket to be non-empty too.
         */
        private String ossEndpoint;

        private String ossKey;

        private String ossSecret;

        private String ossBucket;

        /**
         * Local output path for the default handler; empty means the working directory. It may
         * name an existing directory or a file whose parent directory exists.
         */
        private String destination;

        /**
         * Size string converted by UnitConverter.getMemorySize in Arguments; a negative result is
         * rejected, as is a negative maxFileNumber.
         */
        private String maxFileSize = "50m";

        private int maxFileNumber = 30;

        /**
         * When true, Agent installs the transformer that rewrites the classes in its
         * CLASS_ADAPTERS.
         */
        private boolean traceGetResource = false;

        /**
         * When true and asmDumpPath is empty, Arguments sets asmDumpPath to the user's home
         * directory.
         */
        private boolean dumpAsmResult = false;

        private String asmDumpPath;

        private int timeout = 10000;

        private int ingestMaxTries = 2;

        private String profilerName = "alibaba-profiler";

        public String getAppName() {
            return appName;
        }

        public String getUploadServer() {
            return uploadServer;
        }

        public String getOssEndpoint() {
            return ossEndpoint;
        }

        public String getOssKey() {
            return ossKey;
        }

        public String getOssSecret() {
            return ossSecret;
        }

        public String getOssBucket() {
            return ossBucket;
        }

        public String getDestination() {
            return destination;
        }

        public String getMaxFileSize() {
            return maxFileSize;
        }

        public int getMaxFileNumber() {
            return maxFileNumber;
        }

        public boolean isTraceGetResource() {
            return traceGetResource;
        }

        public boolean isDumpAsmResult() {
            return dumpAsmResult;
        }

        public String getAsmDumpPath() {
            return asmDumpPath;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getIngestMaxTries() {
            return ingestMaxTries;
        }

        public String getProfilerName() {
            return profilerName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setUploadServer(String uploadServer) {
            this.uploadServer = uploadServer;
        }

        public void setOssEndpoint(String ossEndpoint) {
            this.ossEndpoint = ossEndpoint;
        }

        public void setOssKey(String ossKey) {
            this.ossKey = ossKey;
        }

        public void setOssSecret(String ossSecret) {
            this.ossSecret = ossSecret;
        }

        public void setOssBucket(String ossBucket) {
            this.ossBucket = ossBucket;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        public void setMaxFileSize(String maxFileSize) {
            this.maxFileSize = maxFileSize;
        }

        public void setMaxFileNumber(int maxFileNumber) {
            this.maxFileNumber = maxFileNumber;
        }

        public void setTraceGetResource(boolean traceGetResource) {
            this.traceGetResource = traceGetResource;
        }

        public void setDumpAsmResult(boolean dumpAsmResult) {
            this.dumpAsmResult = dumpAsmResult;
        }

        public void setAsmDumpPath(String asmDumpPath) {
            this.asmDumpPath = asmDumpPath;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setIngestMaxTries(int ingestMaxTries) {
            this.ingestMaxTries = ingestMaxTries;
        }

        public void setProfilerName(String profilerName) {
            this.profilerName = profilerName;
        }
    }
}
