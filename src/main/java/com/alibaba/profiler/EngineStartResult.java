/*
 * Holds the outcome of starting profiling engines: a bit mask of the engines that became active,
 * plus one general error message and one message per engine kind. All values are set once in the
 * constructor and only read through getters.
 */
package com.alibaba.profiler;

public class EngineStartResult {

    // Bit flags combined in the activated mask
    public static final int CPU  = 1;				// 1
    public static final int WALL = 2;				// 2
    public static final int ALLOC = 4;				// 4
    public static final int LOCK = 8;				// 8
    public static final int NATIVE_MEM = 16;		// 16

    private int    activated;
    private String error;
    private String cpuError;
    private String allocError;
    private String wallError;
    private String lockError;
    private String nativeMemError;

    /**
     * Stores every argument unchanged, nulls included, and does not check the mask against the
     * flags.
     */
    public EngineStartResult(int activated, String error, String cpuError, String allocError, String wallError, String lockError, String nativeMemError) {
        this.activated = activated;
        this.error = error;
        this.cpuError = cpuError;
        this.allocError = allocError;
        this.wallError = wallError;
        this.lockError = lockError;
        this.nativeMemError = nativeMemError;
    }

    public String getError() {
        return this.error;
    }

    public String getCpuError() {
        return this.cpuError;
    }

    public String getAllocError() {
        return this.allocError;
    }

    public String getWallError() {
        return this.wallError;
    }

    public String getLockError() {
        return this.lockError;
    }

    public String getNativeMemError() {
        return this.nativeMemError;
    }

    /**
     * For example, a mask of 10 has (10 & LOCK) != 0 and (10 & WALL) != 0, so only WALL and LOCK
     * are active.
     */
    public int getActivated() {
        return this.activated;
    }
}
