package DA.slime.purger;

import DA.slime.Slime;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * TickEventHandler — Branche les événements Forge Common sur le StalenessDetector.
 *
 * Ce handler écoute les chargements et déchargements de chunks et d'entités,
 * puis informe le MemoryPurgerManager pour qu'il les tracke automatiquement.
 *
 * ── Événements surveillés ────────────────────────────────────────────────────
 *
 *  ChunkEvent.Load       → chunk chargé en mémoire    → track("chunk:dimension:x,z")
 *  ChunkEvent.Unload     → chunk déchargé             → untrack("chunk:dimension:x,z")
 *  EntityJoinLevelEvent  → entité spawnée            → track("entity:type_id")
 *  EntityLeaveLevelEvent → entité despawnée          → untrack("entity:type_id")
 *  TickEvent.ServerTickEvent → tick serveur          → touch périodique des entités serveur
 *
 * ── Architecture ─────────────────────────────────────────────────────────────
 *
 *  On utilise une référence statique au MemoryPurgerManager (instance unique).
 *  Cela suppose un seul serveur par JVM — hypothèse vraie pour Minecraft Forge
 *  /dédié/client.
 */
@Mod.EventBusSubscriber(modid = Slime.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TickEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Référence au manager actif (set par Slime.onServerStarting)
    private static MemoryPurgerManager activeManager = null;

    // Compteur de ticks serveur pour effectuer un "touch" périodique de toutes les entités
    private static int tickCounter = 0;
    /**
     * 200 ticks is 10 s at 20 ticks per second, below the 60 s minimum staleness threshold, so a
     * living entity is touched several times before it could become stale. Keep this interval
     * under that minimum.
     */
    private static final int TOUCH_INTERVAL_TICKS = 200; // ~10 secondes à 20 TPS

    /**
     * Lie ce handler au manager actif.
     * Appelé depuis Slime.onServerStarting().
     */
    public static void setActiveManager(MemoryPurgerManager manager) {
        // The field is static, and null makes every handler below return early, which is how
        // server stop disconnects them.
        activeManager = manager;
    }

    /**
     * Retourne le manager utilisé par ce handler.
     * Utile pour les commandes et l'accès depuis l'extérieur.
     */
    public static MemoryPurgerManager getActiveManager() {
        return activeManager;
    }

    // ─── Événements Entités ───────────────────────────────────────────────────

    /**
     * Quand une entité rejoint le monde : on l'enregistre dans le StalenessDetector.
     * La clé combine le type de l'entité et son identifiant numérique.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (activeManager == null) return;
        if (event.getLevel().m_5776_()) return; // On ne track que côté serveur

        Entity entity = event.getEntity();
        // This key format must be identical in onEntityLeaveLevel and onServerTick, or untrack and
        // touch will miss the entry.
        String key = "entity:" + entity.m_6095_().m_20675_() + "_" + entity.m_19879_();
        activeManager.track(key, entity);
    }

    /**
     * Quand une entité quitte le monde : on la retire du registre.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (activeManager == null) return;
        if (event.getLevel().m_5776_()) return;

        Entity entity = event.getEntity();
        String key = "entity:" + entity.m_6095_().m_20675_() + "_" + entity.m_19879_();
        activeManager.untrack(key);
    }

    // ─── Événements Chunks ────────────────────────────────────────────────────

    /**
     * Quand un chunk est chargé : on l'enregistre.
     * La clé encode la dimension du niveau et les coordonnées du chunk (x,z).
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (activeManager == null) return;
        // This guards against events without a level before the level check below.
        if (event.getLevel() == null) return;
        if (event.getLevel().m_5776_()) return;

        // Only LevelChunk instances are tracked, and other chunk types pass through.
        if (event.getChunk() instanceof LevelChunk chunk) {
            // Must match the key built in onChunkUnload.
            String key = "chunk:" + chunk.m_62953_().m_46472_().m_135782_()
                    + ":" + chunk.m_7697_().f_45578_ + "," + chunk.m_7697_().f_45579_;
            activeManager.track(key, chunk);
        }
    }

    /**
     * Quand un chunk est déchargé : on le désenregistre.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (activeManager == null) return;
        if (event.getLevel() == null) return;
        if (event.getLevel().m_5776_()) return;

        if (event.getChunk() instanceof LevelChunk chunk) {
            String key = "chunk:" + chunk.m_62953_().m_46472_().m_135782_()
                    + ":" + chunk.m_7697_().f_45578_ + "," + chunk.m_7697_().f_45579_;
            activeManager.untrack(key);
        }
    }

    // ─── Tick Serveur (periodic touch) ────────────────────────────────────────

    /**
     * Tous les {@value #TOUCH_INTERVAL_TICKS} ticks serveur, on "touch" toutes
     * les entités vivantes pour indiquer qu'elles sont encore utilisées.
     *
     * Pourquoi faire ça ? Parce qu'on veut que le StalenessDetector ne purge
     * que les entités VRAIMENT inactives (mortes depuis longtemps, oubliées).
     * Si une entité est encore dans le monde, elle ne sera jamais purgée.
     *
     * On suppose que toute entité vivante est "active". Seules celles qui ont
     * été despawned mais pas untrackées (fuites) seront visées par le Purger.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (activeManager == null) return;
        // Counting only the END phase makes tickCounter advance once per server tick.
        if (event.phase != TickEvent.Phase.END) return; // On agit à la fin du tick, pas au début

        // The counter is static and never reset on stop, so a new server start resumes
        // mid-interval.
        tickCounter++;
        if (tickCounter < TOUCH_INTERVAL_TICKS) return;
        tickCounter = 0;

        // Touch toutes les entités vivantes sur tous les niveaux actifs
        try {
            // Only entity keys are refreshed here, and chunk entries receive no touch. Any
            // failure, including a missing server, is swallowed and logged only with
            // verboseLogging.
            ServerLifecycleHooks.getCurrentServer().m_129785_().forEach(level ->
                level.m_8583_().forEach(entity -> {
                    // Entities failing this check are not touched and age toward the staleness
                    // threshold.
                    if (entity.m_6084_()) {
                        String key = "entity:" + entity.m_6095_().m_20675_() + "_" + entity.m_19879_();
                        activeManager.touch(key);
                    }
                })
            );
        } catch (Exception e) {
            if (PurgerConfig.verboseLogging) {
                LOGGER.debug("[MemoryPurger/Tick] Error during periodic touch", e);
            }
        }
    }

    /**
     * Quand les commandes sont enregistrées : on ajoute /purger.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // At server start this event fires before any manager exists, so Slime.onServerStarting
        // registers /purger itself; here it is registered again on a later resource reload. The
        // command lambdas keep this manager instance.
        if (activeManager != null) {
            PurgeCommand.register(event.getDispatcher(), activeManager);
            LOGGER.info("[MemoryPurger] /purger commands registered.");
        }
    }
}
