// Stand-in for Minecraft 1.20.1's LevelAccessor, not the real one: only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor {

    /** isClientSide */
    boolean m_5776_();
}
