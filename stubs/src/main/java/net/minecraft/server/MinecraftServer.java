// Stand-in for Minecraft's MinecraftServer: the levels (flat overworld and nether), player list, task queue and tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

public abstract class MinecraftServer implements Executor {
    private final Path serverDirectory;
    private final RegistryAccess.Frozen registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final RecipeManager recipeManager;
    private PlayerList playerList;
    private int tickCount;
    @Nullable
    private GameProfile singleplayerProfile;

    // Made on the thread that will run it; the world's files go under worldFolder.
    protected MinecraftServer(Path serverDirectory, Path worldFolder, RegistryAccess.Frozen registries) {
        this.serverDirectory = serverDirectory;
        this.registries = registries;
        this.recipeManager = new RecipeManager(registries);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldFolder));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldFolder));
    }

    public abstract boolean isDedicatedServer();

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registries;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void setPlayerList(PlayerList playerList) {
        this.playerList = playerList;
    }

    public void setSingleplayerProfile(@Nullable GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile.getName().equalsIgnoreCase(singleplayerProfile.getName());
    }

    public int getTickCount() {
        return tickCount;
    }

    // Work handed to the server runs at the start of the next tick, on the server thread.
    @Override
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        return true;
    }
}
