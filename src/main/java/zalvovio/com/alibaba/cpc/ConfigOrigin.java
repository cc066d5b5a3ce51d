/*
 * Configuration source tags, each carrying a fixed lowercase string in value.
 */
package zalvovio.com.alibaba.cpc;

public enum ConfigOrigin {
    ENV("env_var"),
    REMOTE("remote_config"),
    JVM_PROP("jvm_prop"),
    DEFAULT("default");

    public final String value;

    ConfigOrigin(String value) {
        this.value = value;
    }
}
