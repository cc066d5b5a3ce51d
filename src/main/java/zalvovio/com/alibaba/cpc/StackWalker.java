/*
 * Stack walking modes, each tied to the lowercase string kept as its cstack value.
 */
package zalvovio.com.alibaba.cpc;

public enum StackWalker {
    DEFAULT("default"),
    DWARF("dwarf"),
    VM("vm"),
    VMX("vmx");

    private String cstack;

    public String getCstack() {
        return cstack;
    }

    StackWalker(String cstack) {
        this.cstack = cstack;
    }

    /**
     * Matches the cstack string, not the constant name, ignoring case; an unknown or null key
     * throws.
     */
    public static StackWalker parse(String key) {
        for (StackWalker walker : values()) {
            if (walker.cstack.equalsIgnoreCase(key)) {
                return walker;
            }
        }
        throw new IllegalArgumentException("Illegal stack walker: " + key);
    }
}
