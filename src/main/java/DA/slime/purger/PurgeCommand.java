package DA.slime.purger;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * PurgeCommand — Commandes de gestion du Memory Purger.
 *
 * Enregistre trois sous-commandes sous /purger :
 *
 *   /purger status  → Rapport instantané : mémoire heap, entrées trackées,
 *                     cycles effectués, total purgé.
 *
 *   /purger force   → Déclenche immédiatement un scan + purge
 *                     sans attendre le prochain cycle périodique.
 *
 *   /purger gc      → Appelle System.gc() manuellement (dernier recours).
 *                     À utiliser avec précaution seulement.
 *
 * Ces commandes requièrent la permission de niveau 2 (op).
 */
public class PurgeCommand {

    /**
     * Enregistre les commandes /purger auprès du dispatcher Minecraft.
     * Appelé depuis Slime.onServerStarting(), puis depuis TickEventHandler.onRegisterCommands()
     * à chaque rechargement des ressources.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                MemoryPurgerManager manager) {

        // The permission check sits on the root, so it gates all three subcommands.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("purger")
                // Requiert permission opérateur niveau 2
                .requires(source -> source.m_6761_(2));

        // ── /purger status ────────────────────────────────────────────────────
        root.then(Commands.m_82127_("status")
                .executes(ctx -> {
                    // Each line below reads the heap again, so the figures can drift slightly from
                    // one line to the next.
                    CommandSourceStack source = ctx.getSource();
                    HeapMonitor heap = manager.getHeapMonitor();
                    StalenessDetector staleness = manager.getStalenessDetector();

                    // Couleurs Minecraft pour la lisibilité
                    source.m_288197_(
                            () -> Component.m_237113_("§6§l── Memory Purger ──"), false);
                    source.m_288197_(
                            () -> Component.m_237113_(String.format(
                                    "§7Heap: §f%s §7/ §f%s §7(§e%.1f%%§7)",
                                    HeapMonitor.toMB(heap.getUsedMemory()),
                                    HeapMonitor.toMB(heap.getMaxMemory()),
                                    heap.getUsageRatio() * 100.0
                            )), false);
                    source.m_288197_(
                            () -> Component.m_237113_(String.format(
                                    "§7Tracked entries: §f%d",
                                    staleness.getTrackedCount()
                            )), false);
                    source.m_288197_(
                            () -> Component.m_237113_(String.format(
                                    "§7Cycles completed: §f%d §7| Emergencies: §c%d",
                                    manager.getTotalCyclesRun(),
                                    manager.getEmergencyCyclesRun()
                            )), false);
                    source.m_288197_(
                            () -> Component.m_237113_(String.format(
                                    "§7Total purged: §a%d §7entries",
                                    manager.getTotalPurgedEntries()
                            )), false);

                    // Indicateur visuel de l'état mémoire
                    if (heap.isCriticalThresholdReached()) {
                        source.m_288197_(
                                () -> Component.m_237113_("§4§l⚠ CRITICAL — memory nearly saturated!"), false);
                    } else if (heap.isWarningThresholdReached()) {
                        source.m_288197_(
                                () -> Component.m_237113_("§e⚠ Warning — alert threshold exceeded."), false);
                    } else {
                        source.m_288197_(
                                () -> Component.m_237113_("§a✓ Memory within normal limits."), false);
                    }
                    // Brigadier treats the returned value as the command's result count, and 1
                    // marks success.
                    return Command.SINGLE_SUCCESS;
                })
        );

        // ── /purger force ─────────────────────────────────────────────────────
        root.then(Commands.m_82127_("force")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    source.m_288197_(
                            () -> Component.m_237113_("§eForced purge triggered..."), false);

                    // On lance dans un thread séparé pour ne pas bloquer le serveur
                    new Thread(() -> {
                        // On reproduit le comportement du cycle avec un scan immédiat
                        List<TrackedEntry> stale =
                                manager.getStalenessDetector().detectStaleEntries();
                        int purged = manager.getStalenessDetector().purge(stale);
                        manager.addPurgedEntries(purged);

                        // The reply is sent from the worker thread once the purge ends, after this
                        // command has already returned 1.
                        source.m_288197_(
                                () -> Component.m_237113_(String.format(
                                        "§a%d entries purged.", purged)), false);
                    }, "MemoryPurger-ForcePurge").start();

                    return Command.SINGLE_SUCCESS;
                })
        );

        // ── /purger gc ────────────────────────────────────────────────────────
        root.then(Commands.m_82127_("gc")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    source.m_288197_(
                            () -> Component.m_237113_("§cCalling System.gc() — this may cause a brief freeze..."), false);

                    // Unlike force, this runs on the thread executing the command, so both the
                    // collection and the sleep below hold that thread.
                    long before = manager.getHeapMonitor().getUsedMemory();
                    System.gc();

                    // Court délai pour laisser le GC faire effet avant le calcul
                    try { Thread.sleep(300); } catch (InterruptedException ignored) {}

                    long after = manager.getHeapMonitor().getUsedMemory();
                    // Example: 2048 MB before and 1536 MB after reports 512 MB freed. Allocation
                    // during the pause can make after exceed before, hence the clamp to zero
                    // below.
                    long freed = before - after;

                    source.m_288197_(
                            () -> Component.m_237113_(String.format(
                                    "§aGC complete — %s freed.",
                                    HeapMonitor.toMB(freed > 0 ? freed : 0)
                            )), false);

                    return Command.SINGLE_SUCCESS;
                })
        );

        // Enregistre l'arbre de commandes dans le dispatcher de Minecraft
        dispatcher.register(root);
    }
}
