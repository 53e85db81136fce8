// Stand-in for Forge's ModConfigEvent, not the real one: posted on the mod bus once a config is loaded.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.eventbus.api.Event;

public class ModConfigEvent extends Event {
}
