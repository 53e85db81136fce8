// Stand-in for Minecraft 1.20.1's Entity, not the real one: a type, an id and whether it was removed.
package net.minecraft.world.entity;

public class Entity {

    private final EntityType<?> type;
    private final int id;
    private boolean removed;

    public Entity(EntityType<?> type, int id) {
        this.type = type;
        this.id = id;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    public void setRemoved() {
        removed = true;
    }
}
