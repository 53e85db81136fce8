// Stand-in for Forge's IConfigSpec, not the real one: a spec that the host loads from its file.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public interface IConfigSpec<T extends IConfigSpec<T>> {

    void load(Path file);
}
