/*
 * Drives the mod end to end through a server built inside the test: each test sets PurgerConfig
 * fields, calls start(), feeds console lines or ticks, then reads the active manager's registry
 * keys, counters or the lines the purger command sends. The mod and its subscribers are loaded
 * once for the whole class on a static bus. Before each test the config is reloaded from an empty
 * temporary folder, which puts back the defaults that earlier tests changed through the fields,
 * and any server still running is stopped afterwards. Asynchronous cycles and replies are awaited
 * by polling with a deadline.
 */
package DA.slime;

import static org.junit.jupiter.api.Assertions.*;

import DA.slime.purger.HeapMonitor;
import DA.slime.purger.MemoryPurgerManager;
import DA.slime.purger.PurgerConfig;
import DA.slime.purger.TickEventHandler;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loaded once, as the stand-in server's start loads it: the buses are static. */
class SlimeTest {

    private static final IEventBus MOD_BUS = new EventBus();

    /**
     * Copy-on-write because replies may be added from another thread while a test polls the list,
     * as the forced purge's second reply is.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();
    /**
     * Level 2 passes the purger command's permission check, while the status test shows that level
     * 1 fails it.
     */
    private final CommandSourceStack operator = new CommandSourceStack(2, output::add);
    private MinecraftServer server;

    @BeforeAll
    static void loadMod() throws ReflectiveOperationException {
        Main.loadMods(MOD_BUS, Slime.class, PurgerConfig.class, TickEventHandler.class);
    }

    @BeforeEach
    void loadDefaultConfig(@TempDir Path configDir) {
        // Each test gets a fresh empty folder, so the file is created with defaults and those
        // defaults overwrite whatever the previous test assigned.
        Main.loadConfigs(configDir, MOD_BUS);
    }

    @AfterEach
    void stopServer() {
        // Tests that stop the server themselves leave no current server here, so it is not stopped
        // twice.
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            ServerLifecycleHooks.getCurrentServer().stopServer();
        }
    }

    private void start() {
        server = new MinecraftServer();
        server.startServer();
    }

    private ServerLevel level() {
        return server.m_129785_().iterator().next();
    }

    private MemoryPurgerManager manager() {
        // Null before start() and after the server stops, as the lifecycle test checks.
        return TickEventHandler.getActiveManager();
    }

    private Set<String> tracked() {
        return manager().getStalenessDetector().getRegistry().keySet();
    }

    private long idleMillis(String key) {
        return manager().getStalenessDetector().getRegistry().get(key).getIdleTimeMillis();
    }

    private List<String> run(String command) throws CommandSyntaxException {
        // The list is cleared, then returned live, so it holds only this command's replies,
        // including any that arrive after execute returns.
        output.clear();
        server.m_129892_().m_82094_().execute(command, operator);
        return output;
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // Fails the test once the deadline passes instead of hanging forever.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void editedConfigReachesTheFieldsAndOutOfRangeIsClamped(@TempDir Path configDir) throws Exception {
        // 120 is kept as written, 5.0 lies above the threshold's range and comes back clamped to
        // 0.98, and false is read as written.
        Files.writeString(configDir.resolve("slime-purger.toml"),
                "scanIntervalSeconds = 120\nmemoryWarningThreshold = 5.0\nenablePurger = false\n");
        Main.loadConfigs(configDir, MOD_BUS);
        assertEquals(120, PurgerConfig.scanIntervalSeconds);
        assertEquals(0.98, PurgerConfig.memoryWarningThreshold);
        assertFalse(PurgerConfig.enablePurger);
    }

    @Test
    void serverStartSetsManagerAndPurgerAndStopDetachesIt() throws Exception {
        // The purger is off with one-second scans and zero staleness, so a running purger would
        // purge the zombie within the 1.5 s wait; with it off, no cycle runs and the zombie stays
        // tracked.
        PurgerConfig.enablePurger = false;
        PurgerConfig.scanIntervalSeconds = 1;
        PurgerConfig.stalenessThresholdSeconds = 0;
        start();
        assertNotNull(manager());
        assertEquals("§6§l── Memory Purger ──", run("purger status").get(0));

        server.handleConsoleInput("summon zombie");
        Thread.sleep(1500);
        assertEquals(0, manager().getTotalCyclesRun());
        assertEquals(1, tracked().size());

        server.stopServer();
        assertNull(manager());
    }

    @Test
    void joinLeaveLoadUnloadTrackAndUntrackOnTheServerSideOnly() {
        start();
        server.handleConsoleInput("summon zombie");
        server.handleConsoleInput("forceload add 3 -4");
        // Keys take the form entity:<description id>_<entity id> and chunk:<dimension>:<x>,<z>.
        Set<String> both = Set.of("entity:entity.minecraft.zombie_1", "chunk:minecraft:overworld:3,-4");
        assertEquals(both, tracked());

        // A client-side level with the same dimension: leave, unload, join and load events
        // carrying it must neither untrack the two entries nor track the cow or chunk 0,0.
        Level client = new Level(true, level().m_46472_());
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(level().entities.get(1), client));
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Unload(level().chunks.get(List.of(3, -4)), client));
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(new Entity(new EntityType<>("entity.minecraft.cow"), 9), client));
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(new LevelChunk(client, new ChunkPos(0, 0)), client));
        assertEquals(both, tracked());

        // These post the server-side leave and unload events, which must untrack both entries.
        server.handleConsoleInput("kill 1");
        server.handleConsoleInput("forceload remove 3 -4");
        assertEquals(Set.of(), tracked());
    }

    @Test
    void every200thServerTickTouchesLivingEntitiesOnly() throws Exception {
        start();
        server.handleConsoleInput("summon zombie");
        server.handleConsoleInput("summon skeleton");
        // Its isAlive turns false, but it is still listed among the level's entities.
        level().entities.get(2).setRemoved(); // dying: still in the level, no longer alive
        // Lets both entries age at least 100 ms before any touch.
        Thread.sleep(100);
        // After 199 ticks the idle times are still untouched; the 200th tick resets the living
        // zombie below 100 ms, while the removed skeleton keeps aging.
        for (int i = 0; i < 199; i++) {
            server.tick();
        }
        assertTrue(idleMillis("entity:entity.minecraft.zombie_1") >= 100);
        server.tick();
        assertTrue(idleMillis("entity:entity.minecraft.zombie_1") < 100);
        assertTrue(idleMillis("entity:entity.minecraft.skeleton_2") >= 100);
    }

    @Test
    void scheduledCyclePurgesTheOldestStaleEntriesUpToTheCap() throws Exception {
        // Interval 2 s, threshold 1 s, cap 2: zombie, cow and pig are about 1.5 s idle when the
        // sheep joins, so three entries are stale at the first cycle.
        PurgerConfig.scanIntervalSeconds = 2;
        PurgerConfig.stalenessThresholdSeconds = 1;
        PurgerConfig.maxEntriesPerPurge = 2;
        start();
        for (String type : List.of("zombie", "cow", "pig")) {
            server.handleConsoleInput("summon " + type);
            Thread.sleep(20);
        }
        // Tracked with no other reference and followed by System.gc(); the assertions below expect
        // it to leave the registry without counting among the purged entries.
        manager().track("collected", new Object());
        System.gc();
        Thread.sleep(1500);
        server.handleConsoleInput("summon sheep"); // under a second idle when the cycle runs

        await(() -> manager().getTotalPurgedEntries() > 0, 5);
        // The cap allows two of the three stale entries: the two oldest, zombie and cow, go, pig
        // stays, and sheep is too fresh.
        assertEquals(2, manager().getTotalPurgedEntries());
        assertEquals(Set.of("entity:entity.minecraft.pig_3", "entity:entity.minecraft.sheep_4"), tracked());
    }

    @Test
    void firstEmergencyCheckRunsACycleAndStatusCountsIt() throws Exception {
        // A threshold of 0 makes any heap usage an emergency; the long wait covers the delay
        // before the first memory check.
        PurgerConfig.memoryWarningThreshold = 0;
        start();
        await(() -> manager().getTotalCyclesRun() > 0, 75);
        assertEquals("§7Cycles completed: §f1 §7| Emergencies: §c1", run("purger status").get(3));
    }

    @Test
    void statusReportsTheReadingsAndThresholdLineAndRefusesNonOperators() throws Exception {
        // Set directly on the fields, past the range the config file allows, so no reading reaches
        // them and the sixth line reports normal memory.
        PurgerConfig.memoryWarningThreshold = 2;
        PurgerConfig.memoryCriticalThreshold = 2;
        start();
        server.handleConsoleInput("summon zombie");
        List<String> lines = run("purger status");
        // Formats the maximum with the same toMB as the command so it matches exactly; the used
        // amount and percentage vary, so they are matched loosely.
        String max = HeapMonitor.toMB(Runtime.getRuntime().maxMemory());
        assertTrue(lines.get(1).matches("§7Heap: §f.+ MB §7/ §f" + Pattern.quote(max) + " §7\\(§e.+%§7\\)"), lines.get(1));
        assertEquals(List.of("§7Tracked entries: §f1", "§7Cycles completed: §f0 §7| Emergencies: §c0",
                "§7Total purged: §a0 §7entries", "§a✓ Memory within normal limits."), lines.subList(2, 6));

        PurgerConfig.memoryWarningThreshold = 0;
        assertEquals("§e⚠ Warning — alert threshold exceeded.", run("purger status").get(5));
        PurgerConfig.memoryCriticalThreshold = 0;
        assertEquals("§4§l⚠ CRITICAL — memory nearly saturated!", run("purger status").get(5));

        CommandSourceStack player = new CommandSourceStack(1, output::add);
        // Level 1 fails the command's requirement, which the dispatcher reports as an unknown
        // command.
        assertThrows(CommandSyntaxException.class, () -> server.m_129892_().m_82094_().execute("purger status", player));
        // A bare purger has no command of its own and is refused as incomplete.
        assertThrows(CommandSyntaxException.class, () -> run("purger"));
    }

    @Test
    void forcePurgesTheStaleEntries() throws Exception {
        PurgerConfig.stalenessThresholdSeconds = 0;
        start();
        server.handleConsoleInput("summon zombie");
        server.handleConsoleInput("forceload add 0 0");
        run("purger force");
        // The count reply arrives after the first line, so the test polls until both are present.
        await(() -> output.size() == 2, 5);
        assertEquals(List.of("§eForced purge triggered...", "§a2 entries purged."), output);
        assertEquals(Set.of(), tracked());
    }

    @Test
    void gcReportsWhatItFreed() throws Exception {
        start();
        // The freed amount varies from run to run, so only its one-decimal format is checked.
        assertTrue(run("purger gc").get(1).matches("§aGC complete — \\d+\\.\\d MB freed\\."));
    }
}
