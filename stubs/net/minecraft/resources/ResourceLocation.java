// Stand-in for Minecraft 1.20.1's ResourceLocation, not the real one: a namespace and a path.
package net.minecraft.resources;

public class ResourceLocation {

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
