// Stand-in for Minecraft's MinecraftServer: the levels (flat overworld and nether), player list, task queue and tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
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
    private final Path levelDat;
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
        this.levelDat = worldFolder.resolve("level.dat");
        loadLevelData();
    }

    // level.dat keeps the world's clock (Data.Time, Data.DayTime), shared by every level.
    private void loadLevelData() {
        if (!Files.exists(levelDat)) {
            return;
        }
        try {
            CompoundTag data = NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompound("Data");
            for (ServerLevel level : levels.values()) {
                level.setGameTime(data.getLong("Time"));
                level.setDayTime(data.getLong("DayTime"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveLevelData() {
        // Only the clock is written to level.dat; the real server saves much more world data
        // there.
        CompoundTag data = new CompoundTag();
        data.putLong("Time", overworld().getGameTime());
        data.putLong("DayTime", overworld().getDayTime());
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try {
            Files.createDirectories(levelDat.getParent());
            NbtIo.writeCompressed(root, levelDat);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        // Level.END and every other dimension give null because only the overworld and nether are
        // built, while the real server also creates the End.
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

    @Nullable
    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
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
        // Always queued, even on the server thread; the real server runs such a task at once when
        // called from its own thread outside a running task.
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
        // The three flags are ignored and true always comes back, while the real server passes
        // them to its chunk saving and returns that result.
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        saveLevelData();
        return true;
    }
}
