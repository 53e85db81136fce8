// Stand-in for Forge's ModConfig, not the real one: a registered spec and its file name.
package net.minecraftforge.fml.config;

public class ModConfig {

    public enum Type {
        COMMON
    }

    private final IConfigSpec<?> spec;
    private final String fileName;

    public ModConfig(IConfigSpec<?> spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
