// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event), written from the mod's callers.
package net.fabricmc.fabric.api.event;

/** A hook: listeners are kept in registration order and the invoker calls them in that order. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
