// Stand-in for the client half of the integrated game: login, the client tick, picking, input, the render pass and what the screen shows.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

/**
 * The client level is a thin view: it holds the server level's own entity objects, and the local
 * player copies the server player's position, look, inventory and health each tick.
 */
final class ClientSide {
    /**
     * Fixed survival reaches, where Minecraft reads both from the player's block and entity
     * interaction range attributes, which creative mode raises.
     */
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;
    /**
     * A fixed radius around the camera, where Minecraft culls by the render distance option, each
     * renderer's shouldRender and the view frustum.
     */
    private static final double RENDER_DISTANCE = 64.0;
    private static final VertexConsumer NO_VERTICES = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }
    };
    private static final MultiBufferSource NO_BUFFERS = renderType -> NO_VERTICES;

    private final Minecraft mc;
    private final ServerPlayer serverPlayer;
    private final PlayerInfo info;
    private final ClientPacketListener connection;
    private final LocalPlayer player;
    private ClientLevel level;
    private Screen shownScreen;
    // The mouse pointer in GUI-scaled screen coordinates; starts at the centre as when a screen opens.
    private double mouseX = -1;
    private double mouseY = -1;
    private Screen pointerScreen;

    ClientSide(Game game, Minecraft mc, ServerPlayer serverPlayer) {
        this.mc = mc;
        this.serverPlayer = serverPlayer;
        GameProfile profile = serverPlayer.getGameProfile();
        this.info = new PlayerInfo(profile, false);
        Map<UUID, PlayerInfo> players = new HashMap<>();
        players.put(profile.getId(), info);
        this.connection = new ClientPacketListener(mc, profile, Set.copyOf(NetworkRegistry.all().keySet()), players,
                command -> game.server().execute(() -> game.command(serverPlayer, command)));
        this.level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.level().registryAccess());
        this.player = new LocalPlayer(mc, level, connection);
        // The server's handling of what the client sends besides commands and payloads.
        connection.setPacketSink(packet -> {
            if (packet instanceof ServerboundContainerClosePacket) {
                game.server().execute(serverPlayer::doCloseContainer);
            }
        });
        player.setId(serverPlayer.getId());
        mc.level = level;
        mc.player = player;
        refresh();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    // Back after a logout: the same player and connection, the level they are in.
    void login() {
        level = new ClientLevel(serverPlayer.level().dimension(), serverPlayer.level().registryAccess());
        player.setLevel(level);
        mc.level = level;
        mc.player = player;
        refresh();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    void logout() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.setScreen(null);
        mc.level = null;
        mc.player = null;
        mc.hitResult = null;
        mc.crosshairPickEntity = null;
    }

    LocalPlayer player() {
        return player;
    }

    void tick() {
        mc.runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        refresh();
        mc.gui.tick(false);
        if (mc.screen != null) {
            mc.screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        render();
        renderScreen();
        reportScreen();
    }

    // The open screen's frame, drawn into nothing, with the pointer where it is.
    private void renderScreen() {
        if (pointerScreen == null && mc.screen != null) {
            mouseX = -1; // the mouse is let go at the window's centre when a screen opens over the game
            mouseY = -1;
        }
        pointerScreen = mc.screen;
        if (mc.screen != null) {
            mc.screen.render(new net.minecraft.client.gui.GuiGraphics(), (int) mouseX(), (int) mouseY(), 1.0F);
        }
    }

    private double mouseX() {
        return mouseX < 0 ? mc.getWindow().getGuiScaledWidth() / 2.0 : mouseX;
    }

    private double mouseY() {
        return mouseY < 0 ? mc.getWindow().getGuiScaledHeight() / 2.0 : mouseY;
    }

    // Moves the pointer; the open screen sees it on the next frame.
    String moveMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
        renderScreen();
        return String.format(Locale.ROOT, "%.0f %.0f of %d x %d", x, y, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    // A left click where the pointer is, on the open screen.
    void mouseClick() {
        if (mc.screen == null) {
            throw new IllegalArgumentException("no screen is open");
        }
        // Only the Pre mouse event is posted, for press and release alike, where NeoForge also
        // posts MouseButton.Post once the click has been handled.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, InputConstants.PRESS));
        mc.screen.mouseClicked(mouseX(), mouseY(), 0);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, InputConstants.RELEASE));
        if (mc.screen != null) {
            mc.screen.mouseReleased(mouseX(), mouseY(), 0);
        }
        reportScreen();
    }

    // A key going down and staying held (keyUp lets it go); with a screen open the screen gets it instead of the mappings.
    void keyDown(String name) {
        InputConstants.Key key = mappingNamed(name).getKey();
        if (mc.screen == null) {
            KeyMapping.click(key);
        } else {
            mc.screen.keyPressed(key.getValue(), 0, 0);
        }
        KeyMapping.set(key, true);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getValue(), 0, InputConstants.PRESS));
    }

    void keyUp(String name) {
        InputConstants.Key key = mappingNamed(name).getKey();
        KeyMapping.set(key, false);
        if (mc.screen != null) {
            mc.screen.keyReleased(key.getValue(), 0, 0);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getValue(), 0, InputConstants.RELEASE));
        reportScreen();
    }

    private KeyMapping mappingNamed(String name) {
        for (KeyMapping m : mc.options.keyMappings) {
            if (m.getName().equals(name) || m.getName().equals("key." + name)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no key mapping " + name);
    }

    // Packets the server sent that the shared entity view does not already carry: a menu opened shows its screen.
    void receive(List<Packet<?>> packets) {
        for (Packet<?> packet : packets) {
            if (packet instanceof ClientboundOpenScreenPacket open) {
                openScreen(open.getContainerId(), open.getType(), open.getTitle());
            }
        }
    }

    // As MenuScreens.create: the client's own menu of that type, and the screen registered for it.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(int containerId, MenuType<?> type, Component title) {
        MenuScreens.ScreenConstructor constructor = Loader.MENU_SCREENS.get(type);
        if (constructor == null) {
            System.out.println("[screen] no screen registered for menu " + BuiltInRegistries.MENU.getKey(type));
            return;
        }
        AbstractContainerMenu menu = type.create(containerId, player.getInventory());
        player.containerMenu = menu;
        mc.setScreen(constructor.create(menu, player.getInventory(), title));
    }

    // What the server said since the last look: time, entities, the local player's state; then what the crosshair is on.
    void refresh() {
        ServerLevel serverLevel = serverPlayer.serverLevel();
        if (serverLevel.dimension() != level.dimension()) {
            level = new ClientLevel(serverLevel.dimension(), serverLevel.registryAccess());
            player.setLevel(level);
            mc.level = level;
        }
        level.setGameTime(serverLevel.getGameTime());
        level.setDayTime(serverLevel.getDayTime());
        List<Entity> seen = new ArrayList<>(serverLevel.getEntities(EntityTypeTest.forClass(Entity.class), e -> e != serverPlayer));
        for (Entity e : new ArrayList<Entity>(toList(level.entitiesForRendering()))) {
            if (e != player && !seen.contains(e)) {
                level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
            }
        }
        level.addEntity(player);
        seen.forEach(level::addEntity);

        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.setYHeadRot(serverPlayer.getYHeadRot());
        player.setOnGround(serverPlayer.onGround());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        player.setHealth(serverPlayer.getHealth());
        copy(serverPlayer.getInventory(), player.getInventory());
        info.setGameMode(serverPlayer.gameMode.getGameModeForPlayer());
        pick();
    }

    private static List<Entity> toList(Iterable<Entity> entities) {
        List<Entity> out = new ArrayList<>();
        entities.forEach(out::add);
        return out;
    }

    private static void copy(Inventory from, Inventory to) {
        for (int i = 0; i < from.items.size(); i++) {
            to.items.set(i, from.items.get(i).copy());
        }
        for (int i = 0; i < from.armor.size(); i++) {
            to.armor.set(i, from.armor.get(i).copy());
        }
        for (int i = 0; i < from.offhand.size(); i++) {
            to.offhand.set(i, from.offhand.get(i).copy());
        }
        to.selected = from.selected;
    }

    // The crosshair target: the nearest entity box on the look ray within entity reach, else the block hit.
    private void pick() {
        HitResult blockHit = serverPlayer.pick(BLOCK_REACH, 1.0F, false);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eye.add(look.scale(ENTITY_REACH));
        double best = blockHit.getType() == HitResult.Type.MISS ? ENTITY_REACH * ENTITY_REACH
                : Math.min(ENTITY_REACH * ENTITY_REACH, blockHit.getLocation().distanceToSqr(eye));
        Entity target = null;
        Vec3 targetAt = null;
        for (Entity e : level.entitiesForRendering()) {
            // Living entities count even when not pickable, where Minecraft's pick keeps only
            // entities that are pickable and not spectators.
            if (e == player || e.isRemoved() || e.isSpectator() || !e.isPickable() && !(e instanceof LivingEntity)) {
                continue;
            }
            // Boxes grow by 0.3 on each side, where Minecraft grows them by the entity's pick
            // radius, zero for most entities, so targets are easier to hit here.
            AABB box = e.getBoundingBox().inflate(0.3);
            Vec3 at = box.contains(eye) ? eye : clip(box, eye, end);
            if (at != null && at.distanceToSqr(eye) <= best) {
                best = at.distanceToSqr(eye);
                target = e;
                targetAt = at;
            }
        }
        if (target != null) {
            mc.hitResult = new EntityHitResult(target, targetAt);
            mc.crosshairPickEntity = target;
        } else {
            mc.hitResult = blockHit;
            mc.crosshairPickEntity = null;
        }
    }

    // Where the segment from..to first enters the box, or null.
    private static Vec3 clip(AABB box, Vec3 from, Vec3 to) {
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double enter = 0.0;
        double exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) {
                return null;
            }
        }
        return from.add(to.subtract(from).scale(enter));
    }

    // One frame: every entity within range through its renderer, drawing into nothing.
    private void render() {
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        Camera camera = new Camera();
        camera.setup(level, player, false, false, 1.0F);
        dispatcher.prepare(level, camera, mc.crosshairPickEntity);
        Vec3 cam = camera.getPosition();
        for (Entity e : toList(level.entitiesForRendering())) {
            if (e == player || e.isRemoved() || e.position().distanceToSqr(cam) > RENDER_DISTANCE * RENDER_DISTANCE) {
                continue;
            }
            // Every entity gets one fixed light value, where Minecraft passes the light at the
            // entity's own position.
            dispatcher.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z, e.getYRot(), 1.0F,
                    new PoseStack(), NO_BUFFERS, 0xF000F0);
        }
    }

    // ---- input ----

    // A key press and its release one tick later; with a screen open the screen gets the key instead of the mappings.
    void pressKey(String name, Runnable oneTick) {
        KeyMapping mapping = null;
        for (KeyMapping m : mc.options.keyMappings) {
            if (m.getName().equals(name) || m.getName().equals("key." + name)) {
                mapping = m;
            }
        }
        if (mapping == null) {
            throw new IllegalArgumentException("no key mapping " + name);
        }
        InputConstants.Key key = mapping.getKey();
        if (mc.screen == null) {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
        } else {
            mc.screen.keyPressed(key.getValue(), 0, 0);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getValue(), 0, InputConstants.PRESS));
        oneTick.run();
        KeyMapping.set(key, false);
        if (mc.screen != null) {
            mc.screen.keyReleased(key.getValue(), 0, 0);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getValue(), 0, InputConstants.RELEASE));
    }

    // Presses the widget on the open screen whose text matches (exactly, else as a part, ignoring case);
    // a last word "@f" (0..1) presses at that fraction of its width instead of the middle (a slider's spot).
    void click(String line) {
        String label = line;
        double along = 0.5;
        int at = line.lastIndexOf(" @");
        if (at > 0 && line.substring(at + 2).matches("[01](\\.\\d+)?|\\.\\d+")) {
            label = line.substring(0, at).strip();
            along = Double.parseDouble(line.substring(at + 2));
        }
        Screen screen = mc.screen;
        if (screen == null) {
            throw new IllegalArgumentException("no screen is open");
        }
        AbstractWidget found = null;
        for (AbstractWidget w : widgets(screen)) {
            String text = w.getMessage().getString();
            if (text.equalsIgnoreCase(label) || found == null && text.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
                found = w;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no widget '" + label + "' on " + screen.getTitle().getString());
        }
        double x = found.getX() + found.getWidth() * along;
        double y = found.getY() + found.getHeight() / 2.0;
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, InputConstants.PRESS));
        screen.mouseClicked(x, y, 0);
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, InputConstants.RELEASE));
        screen.mouseReleased(x, y, 0);
        reportScreen();
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                out.add(w);
            }
        }
        return out;
    }

    // The Escape key on the open screen.
    void closeScreen() {
        if (mc.screen == null) {
            throw new IllegalArgumentException("no screen is open");
        }
        mc.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        reportScreen();
    }

    void printScreen() {
        Screen screen = mc.screen;
        if (screen == null) {
            System.out.println("[screen] none");
            return;
        }
        System.out.println("[screen] " + describe(screen));
        for (AbstractWidget w : widgets(screen)) {
            System.out.println("[screen]   " + w.getClass().getSimpleName() + " '" + w.getMessage().getString() + "'"
                    + (w.active ? "" : " (inactive)"));
        }
    }

    // Prints a screen opening or closing once, when it happens.
    void reportScreen() {
        if (mc.screen == shownScreen) {
            return;
        }
        shownScreen = mc.screen;
        System.out.println(shownScreen == null ? "[screen] closed" : "[screen] opened " + describe(shownScreen));
    }

    private static String describe(Screen screen) {
        return "'" + screen.getTitle().getString() + "' (" + screen.getClass().getSimpleName() + ")";
    }

    // A press of the use button on what the crosshair is on, as Minecraft.startUseItem does it, then the release.
    String use(Game game) {
        InputConstants.Key button = mc.options.keyUse.getKey();
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button.getValue(), InputConstants.PRESS));
        String outcome = "nothing";
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(mc.options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) {
                    player.swing(hand);
                }
                outcome = "cancelled by the client";
                break;
            }
            HitResult hit = mc.hitResult;
            InteractionResult result = InteractionResult.PASS;
            // In Minecraft.startUseItem, a hand whose target leaves the action unconsumed goes on
            // to use its held item by itself. Here the next hand is tried without that step.
            if (hit instanceof EntityHitResult entityHit) {
                result = game.interactOn(serverPlayer, entityHit.getEntity(), hand);
            } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
                result = game.useOn(serverPlayer, blockHit, hand);
            }
            outcome = result.name();
            if (result.consumesAction()) {
                player.swing(hand);
                break;
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button.getValue(), InputConstants.RELEASE));
        return outcome;
    }
}
