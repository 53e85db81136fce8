package DA.slime.purger;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * HeapMonitor — Surveille l'état de la mémoire heap de la JVM Minecraft.
 *
 * Il est le capteur de pression mémoire du Memory Purger :
 * il expose l'utilisation courante et déclenche des alertes quand
 * certains seuils (configurables) sont franchis.
 *
 * Niveaux de pression :
 *   NORMAL   → < warningThreshold        → rien à faire
 *   WARNING  → >= warningThreshold       → force un scan heuristique
 *   CRITICAL → >= criticalThreshold      → force System.gc() en plus du scan
 */
public class HeapMonitor {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Taille maximale de la heap JVM (i.e. -Xmx depuis les flags JVM).
     * Représente la limite absolue de ce qu'on peut allouer.
     */
    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Taille actuellement allouée sur la heap (peut encore grandir jusqu'au max).
     */
    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    /**
     * Mémoire libre dans la heap allouée (disponible sans agrandir).
     */
    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Mémoire réellement utilisée (total - libre).
     */
    public long getUsedMemory() {
        // This is measured inside the committed heap only. Total can still grow toward max, so
        // used memory alone says little about pressure.
        return getTotalMemory() - getFreeMemory();
    }

    /**
     * Ratio utilisé / max : valeur entre 0.0 et 1.0.
     * C'est la métrique principale sur laquelle on déclenche les alertes.
     */
    public double getUsageRatio() {
        // The ratio is taken against max, not total. For example, 3 GB used with a 4 GB max gives
        // 0.75 whatever the committed size. A non-positive max yields 0.0, so no threshold ever
        // fires.
        long max = getMaxMemory();
        if (max <= 0) return 0.0;
        return (double) getUsedMemory() / max;
    }

    /**
     * Retourne true si l'utilisation a atteint le seuil d'avertissement.
     * Le scan heuristique complet sera déclenché.
     */
    public boolean isWarningThresholdReached() {
        // Each call takes a fresh reading, so two checks in a row can disagree near a threshold.
        return getUsageRatio() >= PurgerConfig.memoryWarningThreshold;
    }

    /**
     * Retourne true si l'utilisation a atteint le seuil critique.
     * Le scan heuristique ET un System.gc() forcé seront déclenchés.
     */
    public boolean isCriticalThresholdReached() {
        return getUsageRatio() >= PurgerConfig.memoryCriticalThreshold;
    }

    // ─── Logging ─────────────────────────────────────────────────────────────

    /**
     * Conversion bytes → megabytes pour l'affichage lisible.
     */
    public static String toMB(long bytes) {
        // 1572864 bytes gives "1.5 MB". The decimal separator follows the default locale.
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Log un snapshot complet de l'état mémoire.
     * Appelé à chaque cycle du Purger pour avoir un historique.
     */
    public void logSnapshot() {
        LOGGER.info("[MemoryPurger/HeapMonitor] Heap: used={} / max={} ({}%)",
                toMB(getUsedMemory()),
                toMB(getMaxMemory()),
                String.format("%.1f", getUsageRatio() * 100.0));
    }

    /**
     * Log verbeux pour le debug.
     */
    public void logVerboseSnapshot() {
        // Output needs both verboseLogging and the logger's debug level.
        if (!PurgerConfig.verboseLogging) return;
        LOGGER.debug("[MemoryPurger/HeapMonitor] total={} free={} used={} max={} ratio={}%",
                toMB(getTotalMemory()),
                toMB(getFreeMemory()),
                toMB(getUsedMemory()),
                toMB(getMaxMemory()),
                String.format("%.2f", getUsageRatio() * 100.0));
    }
}
