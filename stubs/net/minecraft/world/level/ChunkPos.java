// Stand-in for Minecraft 1.20.1's ChunkPos, not the real one: only its coordinates.
package net.minecraft.world.level;

public class ChunkPos {

    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }
}
