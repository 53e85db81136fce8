// Stand-in for Minecraft 1.20.1's Component, not the real one: only what the mod and the stand-in server call.
package net.minecraft.network.chat;

public interface Component {

    String getString();

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }
}
