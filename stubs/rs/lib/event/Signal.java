// Stand-in for the engine's signal: an event dispatcher exposed as a public field.
package rs.lib.event;

public class Signal extends EventDispatcher {
}
