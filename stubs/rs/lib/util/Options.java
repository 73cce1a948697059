// Stand-in for the engine's options holder (only created, never read, by the callers).
package rs.lib.util;

public class Options {
}
