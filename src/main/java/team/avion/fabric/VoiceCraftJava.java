/*
 * Adapts the shared AbstractVoiceCraftMod lifecycle to NeoForge. The constructor builds the base
 * with a "voicecraft-java" folder under the config directory and a FabricLogger, records the
 * singleton, runs runtime initialization and then subscribes to the NeoForge event bus. Server
 * start, stop, tick and command-registration events are forwarded to the base class hooks. The
 * factory overrides supply the platform-specific session, endpoint, process and positions objects.
 */
package team.avion.fabric;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import team.avion.fabric.tasks.FabricPositionsTask;
import team.avion.fabric.utils.FabricLogger;
import team.avion.fabric.voicecraft.FabricVoiceCraftProcessManager;
import team.avion.fabric.voicecraft.FabricVoiceCraftSessionManager;
import team.avion.fabric.voicecraft.FabricVoiceEndpointRegistry;
import team.avion.mod.AbstractVoiceCraftMod;
import team.avion.mod.ManagedModDependencyInstaller;
import team.avion.mod.ModCommandRegistrar;
import team.avion.mod.ModPermissions;

@Mod("voicecraft_java")
public final class VoiceCraftJava extends AbstractVoiceCraftMod {
    /**
     * Null until NeoForge constructs the mod; it is set once in the constructor.
     */
    private static VoiceCraftJava instance;

    public VoiceCraftJava(final IEventBus _modEventBus) {
        super(FMLPaths.CONFIGDIR.get().resolve("voicecraft-java"), new FabricLogger());
        // Assigned before initializeRuntime, so getInstance already returns this object during
        // initialization.
        instance = this;
        this.initializeRuntime();
        // Registration comes last, so no handler below can fire before runtime initialization has
        // finished.
        NeoForge.EVENT_BUS.register(this);
    }

    public static VoiceCraftJava getInstance() {
        return instance;
    }

    @SubscribeEvent
    public void onStarted(final ServerStartedEvent event) {
        this.serverStarted(event.getServer());
    }

    @SubscribeEvent
    public void onStopping(final ServerStoppingEvent _event) {
        this.serverStopping();
    }

    @SubscribeEvent
    public void onCommands(final RegisterCommandsEvent event) {
        // The permission node is ignored here; only the operator level is checked.
        ModCommandRegistrar.register(event.getDispatcher(), this,
                (source, permission, level) -> ModPermissions.isOperator(source, level));
    }

    @SubscribeEvent
    public void onTick(final ServerTickEvent.Post event) {
        this.serverTick(event.getServer());
    }

    @Override
    protected boolean isModLoaded(final String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    protected void installMissingDependencies() {
        // Targets the "neoforge" loader and the game directory's mods folder, and passes ModList's
        // loaded check as the predicate for which mods count as present.
        new ManagedModDependencyInstaller(
                this,
                "neoforge",
                FMLPaths.GAMEDIR.get().resolve("mods"),
                ModList.get()::isLoaded
        ).installMissingEnabledDependencies();
    }

    @Override
    protected FabricVoiceCraftSessionManager createSessionManager() {
        return new FabricVoiceCraftSessionManager(this);
    }

    @Override
    protected FabricVoiceEndpointRegistry createVoiceEndpointRegistry() {
        return new FabricVoiceEndpointRegistry(this);
    }

    @Override
    protected FabricVoiceCraftProcessManager createProcessManager() {
        return new FabricVoiceCraftProcessManager(this);
    }

    @Override
    protected FabricPositionsTask createPositionsTask() {
        return new FabricPositionsTask(this);
    }
}
