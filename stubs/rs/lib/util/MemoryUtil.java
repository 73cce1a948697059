// Stand-in for the engine's memory helpers.
package rs.lib.util;

public class MemoryUtil {
    /** Heap the process may still allocate, in MB. */
    public static double getAvailableMemoryMb() {
        Runtime r = Runtime.getRuntime();
        return (r.maxMemory() - (r.totalMemory() - r.freeMemory())) / 1048576.0;
    }
}
