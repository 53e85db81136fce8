// Stand-in for Minecraft 1.20.1's Level, not the real one: only its side.
package net.minecraft.world.level;

public class Level implements LevelAccessor {

    private final boolean clientSide;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }
}
