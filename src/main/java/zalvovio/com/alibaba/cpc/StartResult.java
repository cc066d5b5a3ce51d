/*
 * Holds the outcome of starting the profiling engines: a bit set of the engines that started, one
 * error message per engine and one general error. Results from several start attempts are combined
 * with merge, and toString renders one line per engine for logging.
 */
package zalvovio.com.alibaba.cpc;

public class StartResult {

    /**
     * Distinct powers of two, so each engine owns one bit of activated and any combination fits in
     * one int; CPU and ALLOC together give 5.
     */
    public static final int CPU = 1;
    public static final int WALL = 2;
    public static final int ALLOC = 4;
    public static final int LOCK = 8;
    public static final int NATIVE_MEM = 16;
    public static final int OTHER = 32;

    /**
     * Bit set of started engines; the mark methods and merge only add bits, while setActivated
     * replaces the whole set.
     */
    private int activated;

    /**
     * General error, kept apart from the per-engine errors that follow.
     */
    private String error;
    private String cpuError;
    private String allocError;
    private String wallError;
    private String otherError;
    private String lockError;
    private String nativeMemError;

    public StartResult() {

    }

    public StartResult(String error) {
        this.error = error;
    }

    /**
     * True when any engine bit is set, since every flag constant is positive.
     */
    public boolean isAnySuccess() {
        return activated > 0;
    }

    /**
     * Bits are ORed, so an engine counts as started if either side started it: 5 (CPU, ALLOC)
     * merged with 2 (WALL) gives 7. General errors are joined, so a and b become a;b, while each
     * engine error from result replaces this one only when it is non-null. A null result changes
     * nothing.
     */
    public void merge(StartResult result) {
        if (result == null) {
            return;
        }
        activated |= result.activated;

        if (result.error != null) {
            error = error == null ? result.error : error + ";" + result.error;
        }

        if (result.cpuError != null) {
            this.cpuError = result.cpuError;
        }
        if (result.allocError != null) {
            this.allocError = result.allocError;
        }
        if (result.wallError != null) {
            this.wallError = result.wallError;
        }
        if (result.otherError != null) {
            this.otherError = result.otherError;
        }
        if (result.lockError != null) {
            this.lockError = result.lockError;
        }
        if (result.nativeMemError != null) {
            this.nativeMemError = result.nativeMemError;
        }
    }

    public int getActivated() {
        return activated;
    }

    /**
     * Overwrites all bits at once, unlike the mark methods, which each add one.
     */
    public void setActivated(int activated) {
        this.activated = activated;
    }

    public boolean isCpuSuccess() {
        return (activated & CPU) > 0;
    }

    public boolean isWallSuccess() {
        return (activated & WALL) > 0;
    }

    public boolean isAllocSuccess() {
        return (activated & ALLOC) > 0;
    }

    public boolean isOtherSuccess() {
        return (activated & OTHER) > 0;
    }

    public boolean isLockSuccess() {
        return (activated & LOCK) > 0;
    }

    public boolean isNativeMemSuccess() {
        return (activated & NATIVE_MEM) > 0;
    }

    public void markCpuSuccess() {
        this.activated |= CPU;
    }

    public void markWallSuccess() {
        this.activated |= WALL;
    }

    public void markAllocSuccess() {
        this.activated |= ALLOC;
    }

    public void markOtherSuccess() {
        this.activated |= OTHER;
    }

    public void markLockSuccess() {
        this.activated |= LOCK;
    }

    public void markNativeMemSuccess() {
        this.activated |= NATIVE_MEM;
    }

    public String getCpuError() {
        return cpuError;
    }

    public void setCpuError(String cpuError) {
        this.cpuError = cpuError;
    }

    public String getAllocError() {
        return allocError;
    }

    public void setAllocError(String allocError) {
        this.allocError = allocError;
    }

    public String getWallError() {
        return wallError;
    }

    public void setWallError(String wallError) {
        this.wallError = wallError;
    }

    public String getOtherError() {
        return otherError;
    }

    public void setOtherError(String otherError) {
        this.otherError = otherError;
    }

    public String getLockError() {
        return lockError;
    }

    public void setLockError(String lockError) {
        this.lockError = lockError;
    }

    public String getNativeMemError() {
        return nativeMemError;
    }

    public void setNativeMemError(String nativeMemError) {
        this.nativeMemError = nativeMemError;
    }

    /**
     * Each engine line shows its success flag and adds that engine's error only when the engine
     * did not start, so a stored error stays hidden once its engine succeeds; the general error
     * line appears only when one is set.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n');

        if (isAnySuccess()) {
            builder.append("Engine start results");
        } else {
            builder.append("No engine started");
        }

        builder.append('\n');

        builder.append("CPU:").append(isCpuSuccess());
        if (!isCpuSuccess() && cpuError != null) {
            builder.append(":").append(cpuError);
        }
        builder.append('\n');

        builder.append("Alloc:").append(isAllocSuccess());
        if (!isAllocSuccess() && allocError != null) {
            builder.append(":").append(allocError);
        }
        builder.append('\n');

        builder.append("Wall:").append(isWallSuccess());
        if (!isWallSuccess() && wallError != null) {
            builder.append(":").append(wallError);
        }
        builder.append('\n');

        builder.append("Other:").append(isOtherSuccess());
        if (!isOtherSuccess() && otherError != null) {
            builder.append(":").append(otherError);
        }
        builder.append('\n');

        builder.append("Lock:").append(isLockSuccess());
        if (!isLockSuccess() && lockError != null) {
            builder.append(":").append(lockError);
        }
        builder.append('\n');

        builder.append("NativeMem:").append(isNativeMemSuccess());
        if (!isNativeMemSuccess() && nativeMemError != null) {
            builder.append(":").append(nativeMemError);
        }
        builder.append('\n');

        if (error != null) {
            builder.append("Recorder error:")
                   .append(error)
                   .append('\n');
        }

        return builder.toString();
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

}
