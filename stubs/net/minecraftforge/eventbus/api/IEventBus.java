// Stand-in for Forge's IEventBus, not the real one: only what the mod and the stand-in server call.
package net.minecraftforge.eventbus.api;

public interface IEventBus {

    /** A Class: its public static listeners; an object: its public instance ones. */
    void register(Object target);

    /** Calls each listener of the event's class or of a supertype of it; true when cancelled. */
    boolean post(Event event);
}
