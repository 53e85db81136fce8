// Stand-in for Minecraft 1.20.1's ServerLevel, not the real one: the overworld, and the entities and chunks that are in it.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {

    /** By id. */
    public final Map<Integer, Entity> entities = new LinkedHashMap<>();
    /** By their x and z. */
    public final Map<List<Integer>, LevelChunk> chunks = new LinkedHashMap<>();

    public ServerLevel() {
        super(false, new ResourceKey<>(new ResourceLocation("minecraft", "overworld")));
    }

    /** getAllEntities */
    public Iterable<Entity> m_8583_() {
        return entities.values();
    }
}
