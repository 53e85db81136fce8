package DA.slime.purger;

import DA.slime.Slime;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * PurgerConfig — Configuration du Memory Purger via Forge ForgeConfigSpec.
 *
 * Les valeurs sont lues depuis un fichier TOML généré automatiquement sous :
 *   <gamedir>/config/slime-purger.toml
 *
 * Chaque membre statique est synchronisé depuis le spec au chargement
 * et à chaque rechargement de config (via @SubscribeEvent onLoad).
 *
 * Tous les autres composants du module accèdent à ces valeurs via
 * PurgerConfig.memoryWarningThreshold, etc. — jamais via le spec directement.
 */
@Mod.EventBusSubscriber(modid = Slime.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class PurgerConfig {

    // ─── Builder du spec ─────────────────────────────────────────────────────
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // ─── Définition des champs de config ─────────────────────────────────────

    /**
     * Intervalle en secondes entre chaque cycle de scan périodique.
     * Défaut : 15 minutes = 900 secondes.
     */
    private static final ForgeConfigSpec.IntValue SCAN_INTERVAL_SECONDS = BUILDER
            .comment(
                "Interval (in seconds) between each periodic purger scan.",
                "Default: 900 (= 15 minutes)."
            )
            .defineInRange("scanIntervalSeconds", 900, 30, 7200);

    /**
     * Délai en secondes au-delà duquel une entrée non-accédée est "périmée"
     * et peut être purgée.
     * Défaut : 10 minutes = 600 secondes.
     */
    private static final ForgeConfigSpec.IntValue STALENESS_THRESHOLD_SECONDS = BUILDER
            .comment(
                "Duration (in seconds) after which an unaccessed entry",
                "is considered 'stale' and eligible for purging.",
                "Default: 600 (= 10 minutes)."
            )
            .defineInRange("stalenessThresholdSeconds", 600, 60, 3600);

    /**
     * Seuil d'avertissement mémoire (0.0 à 1.0).
     * Quand memory/maxMemory >= ce ratio, une purge préventive s'active.
     * Défaut : 0.85 (= 85% de la heap utilisée).
     */
    private static final ForgeConfigSpec.DoubleValue MEMORY_WARNING_THRESHOLD = BUILDER
            .comment(
                "Heap usage percentage above which the purger",
                "triggers an immediate emergency scan.",
                "Default: 0.85 (= 85%)."
            )
            .defineInRange("memoryWarningThreshold", 0.85, 0.50, 0.98);

    /**
     * Seuil critique mémoire (0.0 à 1.0).
     * Au-delà, un System.gc() est aussi déclenché après la purge.
     * Défaut : 0.92 (= 92%).
     */
    private static final ForgeConfigSpec.DoubleValue MEMORY_CRITICAL_THRESHOLD = BUILDER
            .comment(
                "Critical percentage above which a forced System.gc() is invoked",
                "AFTER the heuristic purge. Last line of defense.",
                "Default: 0.92 (= 92%)."
            )
            .defineInRange("memoryCriticalThreshold", 0.92, 0.70, 0.99);

    /**
     * Active ou désactive complètement le Purger.
     * Si false, le module ne fait rien (utile pour désactiver sans retirer le mod).
     */
    private static final ForgeConfigSpec.BooleanValue ENABLE_PURGER = BUILDER
            .comment("Enables or disables the purger entirely.")
            .define("enablePurger", true);

    /**
     * Active les logs verbeux (debug).
     * Utile lors des tests, désactiver en production pour éviter le spam de logs.
     */
    private static final ForgeConfigSpec.BooleanValue VERBOSE_LOGGING = BUILDER
            .comment(
                "Enables detailed logging (useful for debugging,",
                "may generate a lot of console output)."
            )
            .define("verboseLogging", false);

    /**
     * Nombre maximum d'entrées purgées par cycle.
     * Limite le travail d'un cycle quand beaucoup d'entrées sont périmées.
     * Défaut : 500.
     */
    private static final ForgeConfigSpec.IntValue MAX_ENTRIES_PER_PURGE = BUILDER
            .comment(
                "Maximum number of entries purged per cycle to avoid",
                "freezing the main thread (throttle).",
                "Default: 500."
            )
            .defineInRange("maxEntriesPerPurge", 500, 50, 10000);

    // ─── Spec final ──────────────────────────────────────────────────────────
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    // ─── Accesseurs statiques (lus par tout le module) ───────────────────────
    // Ces champs sont mis à jour automatiquement par onLoad (chargement et rechargement)

    public static int scanIntervalSeconds = 900;
    /**
     * These initial values must match the spec defaults, since they are what every reader sees
     * until onLoad first runs. The spec keeps staleness between 60 and 3600 s.
     */
    public static int stalenessThresholdSeconds = 600;
    /**
     * Both thresholds are compared with >= against used/max. The spec allows warning 0.50 to 0.98
     * and critical 0.70 to 0.99.
     */
    public static double memoryWarningThreshold = 0.85;
    public static double memoryCriticalThreshold = 0.92;
    /**
     * This is read only in MemoryPurgerManager.start(), so changing it on reload has no effect
     * until the next server start.
     */
    public static boolean enablePurger = true;
    /**
     * This is checked on every cycle and event, so a reload toggles it immediately.
     */
    public static boolean verboseLogging = false;
    /**
     * Caps the list returned by each detectStaleEntries call. With 800 stale entries and the
     * default 500, the 300 least idle wait for a later cycle.
     */
    public static int maxEntriesPerPurge = 500;

    // ─── Event listener : charge les valeurs depuis le spec ──────────────────

    /**
     * Appelé automatiquement quand ForgeConfigSpec est chargé ou rechargé.
     * Copie les valeurs du spec vers les champs statiques.
     */
    @SubscribeEvent
    public static void onLoad(final ModConfigEvent event) {
        // ModConfigEvent is posted on the mod bus, hence bus = MOD on this class. It fires on both
        // initial load and reload.
        scanIntervalSeconds        = SCAN_INTERVAL_SECONDS.get();
        // Values read during each scan (staleness, thresholds, cap, verbosity) apply from the next
        // cycle after a reload. scanIntervalSeconds applies only from the next start.
        stalenessThresholdSeconds  = STALENESS_THRESHOLD_SECONDS.get();
        memoryWarningThreshold     = MEMORY_WARNING_THRESHOLD.get();
        memoryCriticalThreshold    = MEMORY_CRITICAL_THRESHOLD.get();
        enablePurger               = ENABLE_PURGER.get();
        verboseLogging             = VERBOSE_LOGGING.get();
        maxEntriesPerPurge         = MAX_ENTRIES_PER_PURGE.get();
    }
}
