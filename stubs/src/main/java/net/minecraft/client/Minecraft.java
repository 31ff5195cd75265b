// Stand-in for Minecraft's client singleton: level, player, open screen, options, task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    private final User user;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(font, new EntityModelSet());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public Entity crosshairPickEntity;

    public Minecraft(File gameDirectory, User user, Window window) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.window = window;
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the game thread; it runs at the next runAllTasks. */
    public void execute(Runnable task) {
        // Always queued in this stub; Minecraft's execute runs the task at once when called on the
        // game thread outside another task.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * A null screen just clears it here; Minecraft's setScreen opens the title screen when no
     * level is loaded, and may open the death screen when the player is dead.
     */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && screen != this.screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public User getUser() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
