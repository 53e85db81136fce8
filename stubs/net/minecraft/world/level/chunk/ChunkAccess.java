// Stand-in for Minecraft 1.20.1's ChunkAccess, not the real one: only a type here.
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {
}
