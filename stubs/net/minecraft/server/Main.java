// Stand-in for the host's start, not Forge's or Minecraft's: loads the mod as FML does, then runs the
// stand-in dedicated server with a console on standard input. The working directory is the game directory.
package net.minecraft.server;

import DA.slime.Slime;
import DA.slime.purger.PurgerConfig;
import DA.slime.purger.TickEventHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class Main {

    public static void main(String[] args) throws Exception {
        IEventBus modBus = new EventBus();
        loadMods(modBus, Slime.class, PurgerConfig.class, TickEventHandler.class);
        loadConfigs(Path.of("config"), modBus);
        MinecraftServer server = new MinecraftServer();
        server.startServer();

        BlockingQueue<String> consoleLines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    consoleLines.add(line);
                }
            } catch (IOException ignored) {
            }
            consoleLines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        server.runServer(consoleLines);
    }

    /** Constructs each @Mod class and registers each @Mod.EventBusSubscriber class on the bus it names. */
    public static void loadMods(IEventBus modBus, Class<?>... classes) throws ReflectiveOperationException {
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor().newInstance();
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
    }

    /** Loads each registered config from its file in the config folder, then posts ModConfigEvent on the mod bus. */
    public static void loadConfigs(Path configDir, IEventBus modBus) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.getSpec().load(configDir.resolve(config.getFileName()));
            modBus.post(new ModConfigEvent());
        }
    }
}
