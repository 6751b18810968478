// Stand-in for the host class of this name (see README): only the members blipm and the host example use.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Holds its listeners; the host fires them through invoker(). */
public final class Event<T> {
    public final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) { invoker = invokerFactory.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
