// Stand-in for Minecraft 1.20.1's dedicated server, not the real one: one level, its commands,
// 20 ticks a second, and a console that knows summon, kill, forceload and stop besides the mods' commands.
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {

    private final ServerLevel level = new ServerLevel();
    private final CommandSourceStack console = new CommandSourceStack(4, System.out::println);
    private final Commands commands;
    private int nextEntityId = 1;
    private volatile boolean running;

    /** Builds the commands, as the host does when it loads the server's resources. */
    public MinecraftServer() {
        commands = new Commands();
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return List.of(level);
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    public void startServer() {
        ServerLifecycleHooks.setCurrentServer(this);
        running = true;
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    public void tick() {
        // Posts only the two tick events; no level or entity is ticked in this stub.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** Ticks 20 times a second, running the console's lines between ticks, until stopped. */
    public void runServer(BlockingQueue<String> consoleLines) throws InterruptedException {
        long nextTick = System.nanoTime();
        while (running) {
            tick();
            for (String line; running && (line = consoleLines.poll()) != null; ) {
                handleConsoleInput(line);
            }
            // Late ticks are caught up without limit here, because a negative sleep returns at
            // once; the real server skips the missed ticks after a long lag.
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            TimeUnit.NANOSECONDS.sleep(nextTick - System.nanoTime());
        }
    }

    /**
     * Runs the line at once on the calling thread, whereas the dedicated server queues console
     * input for its main thread; here kill takes an entity id, not a selector.
     */
    public void handleConsoleInput(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (words[0].equals("summon") && words.length == 2) {
                Entity entity = new Entity(new EntityType<>("entity.minecraft." + words[1]), nextEntityId++);
                level.entities.put(entity.m_19879_(), entity);
                System.out.println("Summoned entity " + entity.m_19879_());
                MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level));
            } else if (words[0].equals("kill") && words.length == 2) {
                Entity entity = level.entities.remove(Integer.parseInt(words[1]));
                if (entity != null) {
                    entity.setRemoved();
                    MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
                }
            } else if (words[0].equals("forceload") && words.length == 4) {
                forceload(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            } else if (words[0].equals("stop") && words.length == 1) {
                stopServer();
            } else {
                commands.m_82094_().execute(line.trim(), console);
            }
        } catch (CommandSyntaxException | NumberFormatException e) {
            System.out.println("Unknown or incomplete command: " + line);
        }
    }

    private void forceload(String action, int x, int z) throws CommandSyntaxException {
        List<Integer> key = List.of(x, z);
        if (action.equals("add")) {
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
            level.chunks.put(key, chunk);
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
        } else if (action.equals("remove")) {
            LevelChunk chunk = level.chunks.remove(key);
            if (chunk != null) {
                MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            }
        } else {
            throw new CommandSyntaxException("Unknown forceload action: " + action);
        }
    }

    public void stopServer() {
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
