// Stand-in for Forge's Event, not the real one: the type that the buses post.
package net.minecraftforge.eventbus.api;

public class Event {
}
