package DA.slime;

import DA.slime.purger.MemoryPurgerManager;
import DA.slime.purger.PurgeCommand;
import DA.slime.purger.PurgerConfig;
import DA.slime.purger.TickEventHandler;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(Slime.MODID)
public class Slime {

    public static final String MODID = "slime";
    private static final Logger LOGGER = LogUtils.getLogger();

    // Memory Purger — instance unique du module
    private MemoryPurgerManager purgerManager;

    public Slime() {
        // Enregistre la config au démarrage du mod
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, PurgerConfig.SPEC, "slime-purger.toml");

        // S'inscrit aux events Forge Common
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("[Slime] Mod initialized — Memory Purger is ready.");
    }

    /**
     * Quand le serveur démarre : lance le Purger.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("[Slime] Server starting — activating Memory Purger...");
        // Each server start gets a new manager, so the counters and the tracked registry begin
        // empty every time.
        purgerManager = new MemoryPurgerManager();
        purgerManager.start();
        // Connecte le manager au TickEventHandler (statique)
        TickEventHandler.setActiveManager(purgerManager);
        // The host posted RegisterCommandsEvent before this manager existed: /purger goes on the
        // running server's dispatcher now.
        PurgeCommand.register(event.getServer().m_129892_().m_82094_(), purgerManager);
    }

    /**
     * Quand le serveur s'arrête : propre arrêt du Purger.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[Slime] Server stopping — deactivating Memory Purger...");
        // Detach the handler first so event callbacks stop feeding a manager that is being shut
        // down.
        TickEventHandler.setActiveManager(null);
        if (purgerManager != null) {
            purgerManager.stop();
            purgerManager = null;
        }
    }
}
