// Stand-in for Minecraft 1.20.1's EntityType, not the real one: only its description id.
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {

    private final String descriptionId;

    public EntityType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    /** getDescriptionId, such as entity.minecraft.zombie */
    public String m_20675_() {
        return descriptionId;
    }
}
