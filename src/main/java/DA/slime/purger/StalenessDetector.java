package DA.slime.purger;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * StalenessDetector — Détecte et purge les entrées dont le dernier accès
 * remonte à plus de {@link PurgerConfig#stalenessThresholdSeconds} secondes.
 *
 * Le StalenessDetector gère un registre global de toutes les entrées trackées
 * par le système. Les composants de Slime (ou tout autre code du jeu) peuvent
 * enregistrer des objets via {@link #track(String, Object)} et signaler leur
 * accès via {@link #touch(String)}.
 *
 * Flux d'utilisation :
 *   1. track("block_123_456", blockData)   → enregistre un bloc, lastAccess = now
 *   2. touch("block_123_456")               → mise à jour du lastAccess
 *   3. Périodiquement, MemoryPurgerManager appelle detectStaleEntries() puis purge()
 *      → retire tous les items inactifs depuis > stalenessThreshold secondes
 */
public class StalenessDetector {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registre thread-safe de toutes les entrées trackées, indexé par clé unique.
     * ConcurrentHashMap car les accès peuvent arriver depuis le thread principal
     * et le thread daemon du scheduler.
     */
    private final ConcurrentHashMap<String, TrackedEntry> registry = new ConcurrentHashMap<>();

    /**
     * Enregistre un nouvel objet à tracker.
     * Ignoré si la clé ou l'objet est null.
     *
     * @param key      Clé unique identifiant cette entrée (ex: "chunk_0_0", "block_10_64_5")
     * @param referent L'objet réel à surveiller
     */
    public void track(String key, Object referent) {
        if (key == null || referent == null) return;
        // Écrase si la clé existe déjà (simple mise à jour)
        registry.put(key, new TrackedEntry(key, referent));

        if (PurgerConfig.verboseLogging) {
            LOGGER.debug("[MemoryPurger/Staleness] +track: {}", key);
        }
    }

    /**
     * Signale que l'entrée "key" a été accédée maintenant.
     * Réinitialise son compteur d'inactivité.
     *
     * @param key La clé à mettre à jour.
     */
    public void touch(String key) {
        TrackedEntry entry = registry.get(key);
        // A touch on an unknown key does nothing and never creates an entry.
        if (entry != null) {
            entry.touch();
        }
    }

    /**
     * Retire une entrée du registre sans purge de sa valeur.
     * Utile si l'objet a été supprimé volontairement.
     */
    public void untrack(String key) {
        registry.remove(key);
    }

    /**
     * Passe au crible toutes les entrées et retourne la liste des entrées "périmées".
     * Les entrées dont le référent a déjà été collecté par le GC sont aussi retirées du registre.
     *
     * Ce scan est non-bloquant au niveau jeu : il ne thread-lock rien.
     *
     * @return Liste des entrées à purger (périmées depuis stalenessThreshold).
     */
    public List<TrackedEntry> detectStaleEntries() {
        List<TrackedEntry> staleEntries = new ArrayList<>();
        // Config is read once per scan, so a reload mid-scan cannot mix thresholds.
        long thresholdSeconds = PurgerConfig.stalenessThresholdSeconds;
        int maxEntries = PurgerConfig.maxEntriesPerPurge;

        Iterator<Map.Entry<String, TrackedEntry>> it = registry.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TrackedEntry> mapEntry = it.next();
            TrackedEntry entry = mapEntry.getValue();

            // Cas 1 : l'objet a déjà été collecté par le GC naturelle → on retire juste du registre
            if (entry.isCollected()) {
                if (PurgerConfig.verboseLogging) {
                    LOGGER.debug("[MemoryPurger/Staleness] GC-collected, removing from registry: {}", entry.getKey());
                }
                // ConcurrentHashMap supporte la suppression pendant l'itération
                it.remove();
                continue;
            }

            // Cas 2 : l'entrée est inactive depuis plus longtemps que le seuil
            if (entry.getIdleTimeSeconds() >= thresholdSeconds) {
                staleEntries.add(entry);
            }
        }

        // Tri par idle time décroissant : on purge d'abord les plus anciens
        staleEntries.sort((a, b) -> Long.compare(b.getIdleTimeMillis(), a.getIdleTimeMillis()));

        // Respecte la limite max par cycle pour ne pas geler le serveur
        if (staleEntries.size() > maxEntries) {
            // subList returns a view of the sorted list. For example, 800 stale entries with a cap
            // of 500 return the 500 oldest.
            staleEntries = staleEntries.subList(0, maxEntries);
        }

        return staleEntries;
    }

    /**
     * Purge une liste d'entrées détectées comme périmées.
     * Efface les références pour aider le GC JVM.
     *
     * @param entries     Les entrées à purger.
     * @return Le nombre d'entrées effectivement purgées.
     */
    public int purge(List<TrackedEntry> entries) {
        int count = 0;
        for (TrackedEntry entry : entries) {
            // An entry touched, tracked again or purged by another scan since detection is skipped.
            if (entry.getIdleTimeSeconds() < PurgerConfig.stalenessThresholdSeconds
                    || !registry.remove(entry.getKey(), entry)) continue;
            // Aide le GC en effaçant la référence au référent
            entry.clear();
            count++;

            if (PurgerConfig.verboseLogging) {
                LOGGER.debug("[MemoryPurger/Staleness] PURGED: {} (idle={}s)", entry.getKey(), entry.getIdleTimeSeconds());
            }
        }
        return count;
    }

    /**
     * @return Nombre total d'entrées actuellement trackées.
     */
    public int getTrackedCount() {
        // A ConcurrentHashMap size can be momentarily out of date while other threads add or
        // remove entries.
        return registry.size();
    }

    /**
     * @return Le registre lui-même (pour debug/commandes).
     */
    public ConcurrentHashMap<String, TrackedEntry> getRegistry() {
        // This returns the live map, not a copy, so changes made through it alter what is tracked.
        return registry;
    }
}
