package DA.slime.purger;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * MemoryPurgerManager — Orchestrateur principal du module Memory Purger.
 *
 * Responsabilité : lancer un cycle de scan différé (toutes les N minutes,
 * configurable dans PurgerConfig) dans un thread daemon séparé pour ne
 * JAMAIS bloquer le thread principal du serveur Minecraft.
 *
 * Cycle (par scan) :
 *   1. Le HeapMonitor prend une mesure de la mémoire
 *   2. Le StalenessDetector identifie les entrées périmées
 *   3. Si sur seuil WARNING → purge automatique + System.gc() optionnel
 *   4. Log tout ça pour transparence
 *
 * Le scheduler peut être stoppé proprement via stop().
 */
public class MemoryPurgerManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final HeapMonitor heapMonitor;
    private final StalenessDetector stalenessDetector;

    // Scheduler Java : thread daemon unique pour ne pas polluer le thread serveur
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> periodicTask;

    // Statistiques globales (pour /purger status), lues depuis le thread serveur
    private volatile long totalPurgedEntries = 0;
    private volatile long totalCyclesRun = 0;
    private volatile long emergencyCyclesRun = 0;

    public MemoryPurgerManager() {
        this.heapMonitor = new HeapMonitor();
        this.stalenessDetector = new StalenessDetector();
    }

    /**
     * Démarre le Purger.
     * Appelé depuis Slime.onServerStarting().
     */
    public void start() {
        // If disabled here, scheduler stays null and nothing runs until the next server start,
        // even if a reload later sets enablePurger to true.
        if (!PurgerConfig.enablePurger) {
            LOGGER.info("[MemoryPurger] Purger DISABLED by configuration.");
            return;
        }

        // Crée un scheduler avec un unique thread nommé (facilite le debug)
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MemoryPurger-Worker");
            t.setDaemon(true); // Ne bloque pas l'arrêt de la JVM
            t.setPriority(Thread.MIN_PRIORITY); // Faible priorité : ne ralentit pas Minecraft
            return t;
        });

        // The interval is read once, so a reloaded value takes effect only on the next start. The
        // spec keeps it between 30 and 7200.
        int intervalSec = PurgerConfig.scanIntervalSeconds;

        // Planifie le cycle périodique principal
        periodicTask = scheduler.scheduleAtFixedRate(
                this::runCycle,
                intervalSec,   // Premier scan après N secondes (pas immédiatement)
                intervalSec,   // Puis toutes les N secondes
                TimeUnit.SECONDS
        );

        // Planifie aussi un check d'urgence toutes les 30s pour réagir vite si la mémoire explose
        scheduler.scheduleAtFixedRate(
                this::checkEmergency,
                60,   // Premier check après 1 minute
                30,   // Puis toutes les 30 secondes
                TimeUnit.SECONDS
        );

        LOGGER.info("[MemoryPurger] Purger ENABLED — cycle every {}s, staleness threshold={}s",
                intervalSec,
                PurgerConfig.stalenessThresholdSeconds);

        // Affiche l'état initial de la mémoire
        heapMonitor.logSnapshot();
    }

    /**
     * Arrête proprement le Purger.
     * Appelé depuis Slime.onServerStopping().
     */
    public void stop() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // This does not wait for termination, so the final stats can be logged while a cycle
            // is still finishing.
            scheduler.shutdownNow(); // Interrompt immédiatement les tâches en cours
            LOGGER.info("[MemoryPurger] Purger stopped. Final stats: cycles={}, emergencies={}, purged={}",
                    totalCyclesRun, emergencyCyclesRun, totalPurgedEntries);
        }
    }

    /**
     * Cycle complet de scan périodique.
     *
     * Étapes :
     *   1. Snapshot mémoire (log si mode verbeux)
     *   2. Détection des entrées périmées
     *   3. Purge des entrées trouvées
     *   4. Logs de la métrique mémoire après purge
     */
    private void runCycle() {
        try {
            // The count is incremented before any work, so it includes cycles with nothing stale
            // and cycles started by checkEmergency.
            totalCyclesRun++;

            if (PurgerConfig.verboseLogging) {
                LOGGER.info("[MemoryPurger] ── Cycle #{} ──", totalCyclesRun);
                heapMonitor.logVerboseSnapshot();
            }

            // Détecte les entrées inactives depuis trop longtemps
            List<TrackedEntry> staleEntries = stalenessDetector.detectStaleEntries();

            if (staleEntries.isEmpty()) {
                if (PurgerConfig.verboseLogging) {
                    LOGGER.debug("[MemoryPurger] No stale entries detected (tracking: {})", stalenessDetector.getTrackedCount());
                }
                // Returning here also skips the post-purge heap snapshot.
                return;
            }

            // Purge les entrées détectées
            int purged = stalenessDetector.purge(staleEntries);
            addPurgedEntries(purged);

            LOGGER.info("[MemoryPurger] Cycle #{}: {} entries purged (cumulative total: {})",
                    totalCyclesRun, purged, totalPurgedEntries);

            // Affiche l'état post-purge
            heapMonitor.logSnapshot();

        } catch (Exception e) {
            LOGGER.error("[MemoryPurger] Error during purge cycle", e);
        }
    }

    /**
     * Vérification d'urgence : déclenche une purge IMMÉDIATE si la mémoire dépasse
     * le seuil d'avertissement, sans attendre le prochain cycle périodique.
     *
     * Si même après la purge la mémoire reste au-dessus du seuil CRITIQUE :
     * appel à System.gc() (dernier recours, use with caution).
     */
    private void checkEmergency() {
        try {
            // With the default 0.85, an emergency purge runs every 30 s for as long as usage stays
            // at or above 85% of max.
            if (!heapMonitor.isWarningThresholdReached()) return;

            emergencyCyclesRun++;
            LOGGER.warn("[MemoryPurger] WARNING THRESHOLD REACHED ({}%) — emergency purge #{} triggered!",
                    String.format("%.1f", heapMonitor.getUsageRatio() * 100),
                    emergencyCyclesRun);

            // Purge immédiate
            runCycle();

            // Si toujours critique après la purge, force le GC (last resort)
            if (heapMonitor.isCriticalThresholdReached()) {
                LOGGER.warn("[MemoryPurger] CRITICAL THRESHOLD ({}%) — forcing System.gc()!",
                        String.format("%.1f", heapMonitor.getUsageRatio() * 100));
                System.gc();

                // On attend un peu pour laisser le GC travailler avant de loguer
                try { Thread.sleep(500); } catch (InterruptedException ignored) {}

                LOGGER.info("[MemoryPurger] Post-GC:");
                heapMonitor.logSnapshot();
            }

        } catch (Exception e) {
            LOGGER.error("[MemoryPurger] Error during emergency check", e);
        }
    }

    // ─── API publique ─────────────────────────────────────────────────────────

    /**
     * Enregistre un objet à surveiller.
     * Appeler depuis n'importe quel endroit du code source de Slime ou du jeu.
     */
    public void track(String key, Object referent) {
        stalenessDetector.track(key, referent);
    }

    /**
     * Informe que l'objet identifié par key a été accédé.
     * Remet à zéro son compteur d'inactivité.
     */
    public void touch(String key) {
        stalenessDetector.touch(key);
    }

    /**
     * Retire un objet du tracking (nettoyage volontaire).
     */
    public void untrack(String key) {
        stalenessDetector.untrack(key);
    }

    public HeapMonitor getHeapMonitor() {
        return heapMonitor;
    }

    public StalenessDetector getStalenessDetector() {
        return stalenessDetector;
    }

    /**
     * Ajoute au total purgé ; /purger force l'appelle aussi, depuis son propre thread.
     */
    synchronized void addPurgedEntries(int purged) {
        totalPurgedEntries += purged;
    }

    public long getTotalPurgedEntries() {
        return totalPurgedEntries;
    }

    public long getTotalCyclesRun() {
        return totalCyclesRun;
    }

    public long getEmergencyCyclesRun() {
        return emergencyCyclesRun;
    }
}
