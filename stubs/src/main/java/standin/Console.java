// Stand-in for the player's mouse and keyboard: the console's ! actions (tick, key, click, screen, close, slot, console, who, inv, block, hold, use, attack, look, hurt, food, break, place, melody, notes, sleep, sneak, login, logout, as, keydown, keyup, mouse, mouseclick, walk, dim, chunks, sound, modconfig, reload, quit).
package standin;

import com.zallabex.companion.CompanionData;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entity is named by its id ({@code 12} or {@code #12}), by its name ({@code Koa}), or by its
 * type ({@code companion}, {@code minecraft:cow}); a name or type picks the nearest such entity.
 */
final class Console {
    /**
     * Turns each ! action line into what the player's mouse and keyboard would cause. run splits
     * the line on whitespace, switches on the first word, and hands the rest either to Game for
     * server-side effects or to ClientSide for keys, clicks and screens. Bad or missing arguments
     * always end in an IllegalArgumentException that carries the usage. Entity targets are
     * resolved by entity, and look turns the player toward a target before use, attack, place and
     * break act on it.
     */
    private final Game game;
    private final ClientSide client;

    Console(Game game, ClientSide client) {
        this.game = game;
        this.client = client;
    }

    void run(String line) {
        String[] a = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        switch (a[0]) {
            case "tick" -> game.tickPaced(a.length > 1 ? integer(a[1]) : 1);
            case "key" -> client.pressKey(need(rest, "!key <key name>"), () -> game.tickOnce());
            case "click" -> client.click(need(rest, "!click <label>"));
            case "screen" -> client.printScreen();
            case "close" -> client.closeScreen();
            case "console" -> game.consoleCommand(need(rest, "!console /command"));
            case "slot" -> slot(a);
            case "who" -> who();
            case "inv" -> inventory(rest);
            case "block" -> block(a);
            case "hold" -> hold(a);
            case "drop" -> drop(a);
            case "use" -> use(need(rest, "!use <entity|x y z>"));
            case "attack" -> attack(need(rest, "!attack <entity>"));
            case "look" -> System.out.println("[look] " + look(need(rest, "!look <entity|x y z>")));
            case "melody" -> MelodyConsole.melody(game, need(rest, "!melody <id|name|stop>"));
            case "notes" -> MelodyConsole.notes(game, a);
            case "hurt" -> hurt(a);
            case "food" -> food(a);
            case "break" -> breakBlock(a);
            case "place" -> place(a);
            case "sleep" -> sleep(a);
            case "sneak" -> game.player().setShiftKeyDown(!"off".equals(rest));
            case "login" -> game.login(need(rest, "!login NAME"));
            case "logout" -> game.logout(need(rest, "!logout NAME"));
            case "as" -> game.as(a.length > 2 ? a[1] : "", a.length > 2 ? rest.substring(a[1].length()).strip() : need("", "!as NAME <line>"));
            case "keydown" -> client.keyDown(need(rest, "!keydown <key name>"));
            case "keyup" -> client.keyUp(need(rest, "!keyup <key name>"));
            case "mouse" -> System.out.println("[mouse] " + client.moveMouse(number(a, 1), number(a, 2)));
            case "mouseclick" -> client.mouseClick();
            case "walk" -> walk(a);
            case "chunks" -> chunks();
            case "reload" -> {
                Loader.reloadResources(game.minecraft());
                System.out.println("[reload] resources reloaded (F3+T)");
            }
            case "modconfig" -> modConfig(need(rest, "!modconfig <mod id>"));
            case "sound" -> System.out.println("[sound] " + SoundCard.report());
            case "dim" -> dim(need(rest, "!dim <overworld|nether>"));
            case "quit" -> game.stop();
            default -> throw new IllegalArgumentException("unknown action !" + a[0]);
        }
    }

    // The player takes damage, from a mob or player named after "by" (its attack), else from nowhere in particular.
    private void hurt(String[] a) {
        if (a.length != 2 && !(a.length == 4 && a[2].equals("by"))) {
            throw new IllegalArgumentException("usage: !hurt <amount> [by <entity>]");
        }
        ServerPlayer me = game.player();
        float before = me.getHealth();
        net.minecraft.world.damagesource.DamageSource source = a.length == 2 ? me.damageSources().generic()
                : entity(a[3]) instanceof net.minecraft.world.entity.player.Player p ? me.damageSources().playerAttack(p)
                : entity(a[3]) instanceof net.minecraft.world.entity.LivingEntity mob ? me.damageSources().mobAttack(mob)
                : me.damageSources().generic();
        boolean hurt = me.hurt(source, Float.parseFloat(a[1]));
        System.out.println(String.format(Locale.ROOT, "[hurt] %s: %.1f -> %.1f HP%s", me.getName().getString(), before,
                me.getHealth(), hurt ? "" : " (no effect)"));
    }

    // The Mods screen's Config button for a mod: the screen its IConfigScreenFactory makes, over the Mods screen.
    private void modConfig(String modId) {
        net.neoforged.fml.ModContainer mod = net.neoforged.fml.ModList.get().getModContainerById(modId)
                .orElseThrow(() -> new IllegalArgumentException("no mod " + modId));
        var factory = mod.getCustomExtension(net.neoforged.neoforge.client.gui.IConfigScreenFactory.class);
        if (factory.isEmpty()) {
            System.out.println("[screen] " + modId + " has no config screen (its Config button is greyed out)");
            return;
        }
        game.minecraft().setScreen(factory.get().createScreen(mod, game.minecraft().screen));
    }

    // The chunks kept loaded by tickets, per level, controller and owner (the entity, by its id in the world).
    private void chunks() {
        int shown = 0;
        for (ServerLevel level : game.server().getAllLevels()) {
            for (var byController : net.neoforged.neoforge.common.world.chunk.TicketController.forcedIn(level).entrySet()) {
                for (var byOwner : byController.getValue().entrySet()) {
                    Entity owner = level.getEntity(byOwner.getKey());
                    java.util.List<String> list = new java.util.ArrayList<>();
                    byOwner.getValue().forEach((long c) -> list.add(net.minecraft.world.level.ChunkPos.getX(c) + "," + net.minecraft.world.level.ChunkPos.getZ(c)));
                    java.util.Collections.sort(list);
                    System.out.println("[chunks] " + level.dimension().location().getPath() + " " + byController.getKey() + " for "
                            + (owner == null ? byOwner.getKey().toString() : owner.getName().getString() + " #" + owner.getId())
                            + ": " + list.size() + " chunks " + list);
                    shown++;
                }
            }
        }
        if (shown == 0) {
            System.out.println("[chunks] none forced");
        }
    }

    // Through a portal: the player comes out in the other dimension, on its ground at the same x and z.
    private void dim(String which) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key = switch (which) {
            case "overworld" -> net.minecraft.world.level.Level.OVERWORLD;
            case "nether" -> net.minecraft.world.level.Level.NETHER;
            default -> throw new IllegalArgumentException("usage: !dim <overworld|nether>");
        };
        ServerPlayer me = game.player();
        ServerLevel to = game.server().getLevel(key);
        if (to == me.serverLevel()) {
            throw new IllegalArgumentException("already in " + which);
        }
        int y = to.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, me.blockPosition().getX(), me.blockPosition().getZ());
        // A real portal trip divides x and z by 8 going into the nether (and multiplies them
        // coming back) and uses or builds a portal there. Here the player keeps the same x and z,
        // lands on that column's heightmap top, and no portal is involved.
        me.teleportTo(to, me.blockPosition().getX() + 0.5, y, me.blockPosition().getZ() + 0.5, java.util.Set.of(), me.getYRot(), me.getXRot());
        System.out.println(String.format(Locale.ROOT, "[dim] %s at %.1f %.1f %.1f", which, me.getX(), me.getY(), me.getZ()));
    }

    private void food(String[] a) {
        if (a.length != 2) {
            throw new IllegalArgumentException("usage: !food <level>");
        }
        game.player().getFoodData().setFoodLevel(Math.max(0, Math.min(20, integer(a[1]))));
        System.out.println("[food] " + game.player().getFoodData().getFoodLevel());
    }

    // The server's handling of a placed block: the block goes down facing the way the player looks (with any part its
    // setPlacedBy adds), then EntityPlaceEvent (EntityMultiPlaceEvent for several blocks); cancelled, all is put back.
    private void place(String[] a) {
        if (a.length != 5) {
            throw new IllegalArgumentException("usage: !place x y z block");
        }
        ResourceLocation id = ResourceLocation.tryParse(a[4]);
        net.minecraft.world.level.block.Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null || block.defaultBlockState().isAir()) {
            throw new IllegalArgumentException("unknown block " + a[4]);
        }
        ServerPlayer me = game.player();
        ServerLevel level = game.level();
        BlockPos pos = new BlockPos(integer(a[1]), integer(a[2]), integer(a[3]));
        if (!level.getBlockState(pos).canBeReplaced()) {
            System.out.println("[place] occupied: " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
            return;
        }
        look(a[1] + " " + a[2] + " " + a[3]);
        BlockState state = block.defaultBlockState();
        // Only HORIZONTAL_FACING is set, to the way the player faces. The game's placement instead
        // asks the block's getStateForPlacement, which may pick the opposite facing or set other
        // properties, and it first checks that the block can survive at that spot.
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING, me.getDirection());
        }
        java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> before = new java.util.ArrayList<>();
        before.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos));
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            before.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos.relative(d)));
        }
        // Unlike a real placement, nothing is taken from the player's hand, even in survival.
        level.setBlock(pos, state, 3);
        block.setPlacedBy(level, pos, state, me, new ItemStack(block.asItem()));
        before.removeIf(s -> !s.getPos().equals(pos) && level.getBlockState(s.getPos()) == s.getState());
        net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event = before.size() > 1
                ? new net.neoforged.neoforge.event.level.BlockEvent.EntityMultiPlaceEvent(before, me)
                : new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(before.get(0), me);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
            for (net.neoforged.neoforge.common.util.BlockSnapshot s : before) {
                level.setBlock(s.getPos(), s.getState(), 3);
            }
            System.out.println("[place] refused");
            return;
        }
        me.swing(InteractionHand.MAIN_HAND);
        System.out.println("[place] " + id + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    // The server's handling of a mined-out block: BreakEvent (cancellable), then the block goes, dropping its loot unless creative.
    private void breakBlock(String[] a) {
        if (a.length != 4) {
            throw new IllegalArgumentException("usage: !break x y z");
        }
        ServerPlayer me = game.player();
        BlockPos pos = new BlockPos(integer(a[1]), integer(a[2]), integer(a[3]));
        BlockState state = game.level().getBlockState(pos);
        if (state.isAir()) {
            System.out.println("[break] nothing there");
            return;
        }
        look(a[1] + " " + a[2] + " " + a[3]);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(game.level(), pos, state, me)).isCanceled()) {
            System.out.println("[break] refused");
            return;
        }
        me.swing(InteractionHand.MAIN_HAND);
        // No mining time passes, and the held tool is neither checked for the correct-tool rule
        // nor worn down, unlike survival mining in the game.
        game.level().destroyBlock(pos, !me.isCreative(), me);
        System.out.println("[break] " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    private void who() {
        ServerPlayer me = game.player();
        for (ServerLevel level : game.server().getAllLevels()) {
            for (Entity e : level.getEntities((Entity) null, everywhere(), x -> true)) {
                System.out.println(String.format(Locale.ROOT, "[who] #%d %s '%s' at %.1f %.1f %.1f in %s%s", e.getId(),
                        EntityType.getKey(e.getType()), e.getName().getString(), e.getX(), e.getY(), e.getZ(),
                        level.dimension().location().getPath(), e == me ? " (you)" : ""));
            }
        }
    }

    private void inventory(String whose) {
        if (whose.isEmpty()) {
            Inventory inv = game.player().getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (!inv.getItem(i).isEmpty()) {
                    System.out.println("[inv] slot " + i + (i == inv.selected ? " (hand)" : "") + ": " + stack(inv.getItem(i)));
                }
            }
            return;
        }
        if (!whose.equals("companion")) {
            throw new IllegalArgumentException("usage: !inv [companion]");
        }
        WhispersEntity her = game.companion();
        if (her == null) {
            throw new IllegalArgumentException("no companion is here");
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!her.getItemBySlot(slot).isEmpty()) {
                System.out.println("[inv] her " + slot.getName() + ": " + stack(her.getItemBySlot(slot)));
            }
        }
        CompanionInventory bag = CompanionData.of(her).getInventory();
        for (int i = 0; i < bag.getSlots(); i++) {
            if (!bag.getStackInSlot(i).isEmpty()) {
                System.out.println("[inv] her bag " + i + ": " + stack(bag.getStackInSlot(i)));
            }
        }
    }

    private void block(String[] a) {
        if (a.length != 4) {
            throw new IllegalArgumentException("usage: !block x y z");
        }
        BlockPos pos = new BlockPos(integer(a[1]), integer(a[2]), integer(a[3]));
        BlockState state = game.level().getBlockState(pos);
        System.out.println("[block] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": "
                + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + (state.getProperties().isEmpty() ? "" : " " + state));
    }

    // The item goes into the selected hotbar slot, as if picked there.
    private void hold(String[] a) {
        if (a.length < 2 || a.length > 3) {
            throw new IllegalArgumentException("usage: !hold <item> [count]");
        }
        ResourceLocation id = ResourceLocation.tryParse(a[1]);
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR && !a[1].endsWith("air")) {
            throw new IllegalArgumentException("unknown item " + a[1]);
        }
        ItemStack stack = new ItemStack(item, a.length == 3 ? integer(a[2]) : 1);
        game.player().setItemInHand(InteractionHand.MAIN_HAND, stack);
        System.out.println("[hand] " + stack(stack));
    }

    // The drop key: throws one (or the given count) of the held stack the way the player looks.
    private void drop(String[] a) {
        ItemStack held = game.player().getItemInHand(InteractionHand.MAIN_HAND);
        // The game's drop key throws one item, or the whole stack with Ctrl held; here any count
        // can be split off the held stack.
        ItemStack thrown = held.split(a.length > 1 ? integer(a[1]) : 1);
        System.out.println(thrown.isEmpty() ? "[drop] nothing in hand" : "[drop] " + stack(thrown));
        game.player().drop(thrown, false);
    }

    // A right click on a bed: at night the player lies down in it (the head half), by day the bed refuses.
    private void sleep(String[] a) {
        if (a.length != 4) {
            throw new IllegalArgumentException("usage: !sleep x y z");
        }
        BlockPos pos = new BlockPos(integer(a[1]), integer(a[2]), integer(a[3]));
        BlockState state = game.level().getBlockState(pos);
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.BedBlock)) {
            throw new IllegalArgumentException("no bed at " + a[1] + " " + a[2] + " " + a[3]);
        }
        if (state.getValue(net.minecraft.world.level.block.BedBlock.PART) != net.minecraft.world.level.block.state.properties.BedPart.HEAD) {
            pos = pos.relative(state.getValue(net.minecraft.world.level.block.BedBlock.FACING));
        }
        long time = Math.floorMod(game.level().getDayTime(), 24000L);
        // Only the time of day and the bed's OCCUPIED flag are checked before startSleeping is
        // called directly. The game also allows sleep during a thunderstorm, and it refuses when
        // the bed is too far away, obstructed, or monsters are near.
        if (time >= 0 && time < 12542) {
            game.player().displayClientMessage(net.minecraft.network.chat.Component.literal("You can sleep only at night or during thunderstorms"), true);
        } else if (game.level().getBlockState(pos).getValue(net.minecraft.world.level.block.BedBlock.OCCUPIED)) {
            game.player().displayClientMessage(net.minecraft.network.chat.Component.literal("This bed is occupied"), true);
        } else {
            game.player().startSleeping(pos);
            System.out.println("[sleep] in bed at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        }
    }

    // A click on a slot of the open menu, as the server handles the client's click: a pick-up/put-down (left or right) or a shift-click.
    private void slot(String[] a) {
        if (a.length < 2 || a.length > 3 || a.length == 3 && !a[2].matches("left|right|shift")) {
            throw new IllegalArgumentException("usage: !slot <index> [left|right|shift]");
        }
        AbstractContainerMenu menu = game.player().containerMenu;
        int index = integer(a[1]);
        if (menu == null) {
            throw new IllegalArgumentException("no container is open");
        }
        if (index < 0 || index >= menu.slots.size()) {
            throw new IllegalArgumentException("no slot " + index + " (0.." + (menu.slots.size() - 1) + ")");
        }
        String how = a.length == 3 ? a[2] : "left";
        menu.clicked(index, how.equals("right") ? 1 : 0, how.equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP, game.player());
        ItemStack now = menu.slots.get(index).getItem();
        System.out.println("[slot] " + index + ": " + (now.isEmpty() ? "empty" : stack(now))
                + (menu.getCarried().isEmpty() ? "" : ", holding " + stack(menu.getCarried())));
    }

    // W held toward x z: the player walks there at walking speed (0.2 a tick), the world ticking meanwhile.
    private void walk(String[] a) {
        if (a.length != 3) {
            throw new IllegalArgumentException("usage: !walk x z");
        }
        ServerPlayer me = game.player();
        double x = number(a, 1);
        double z = number(a, 2);
        for (int i = 0; i < 4000 && !game.stopped(); i++) {
            double dx = x - me.getX();
            double dz = z - me.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 0.05) {
                break;
            }
            double step = Math.min(d, 0.2);
            me.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(dx / d * step, 0.0, dz / d * step));
            game.tickOnce();
        }
        System.out.println(String.format(Locale.ROOT, "[walk] at %.1f %.1f %.1f", me.getX(), me.getY(), me.getZ()));
    }

    private void use(String target) {
        ServerPlayer other = game.acting();
        if (other != null && !target.matches("-?\\d+ -?\\d+ -?\\d+")) {
            // Another player's right click on an entity: their own interaction, sent to the server.
            Entity e = entity(target);
            System.out.println("[use] " + e.getName().getString() + " #" + e.getId() + " as " + other.getGameProfile().getName()
                    + ": " + game.interactOn(other, e, InteractionHand.MAIN_HAND));
            return;
        }
        String what = look(target);
        System.out.println("[use] " + what + ": " + client.use(game));
    }

    private void attack(String target) {
        Entity e = entity(target);
        look(target);
        System.out.println("[attack] " + e.getName().getString() + (game.attack(game.player(), e) ? ": hit" : ": no effect"));
    }

    // Turns the player to face an entity's eyes or a block's centre; returns what was aimed at.
    private String look(String target) {
        String[] a = target.split("\\s+");
        Vec3 at;
        String what;
        if (a.length == 3) {
            BlockPos pos = new BlockPos(integer(a[0]), integer(a[1]), integer(a[2]));
            at = Vec3.atCenterOf(pos);
            what = "block " + a[0] + " " + a[1] + " " + a[2];
        } else {
            Entity e = entity(target);
            at = e.getEyePosition();
            what = e.getName().getString() + " #" + e.getId();
        }
        ServerPlayer me = game.player();
        Vec3 d = at.subtract(me.getEyePosition());
        float yRot = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
        float xRot = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        me.setYRot(yRot);
        me.setXRot(xRot);
        me.setYHeadRot(yRot);
        client.refresh();
        return what;
    }

    private Entity entity(String name) {
        ServerPlayer me = game.player();
        String key = name.startsWith("#") ? name.substring(1) : name;
        if (key.matches("\\d+")) {
            for (ServerLevel level : game.server().getAllLevels()) {
                Entity e = level.getEntity(Integer.parseInt(key));
                if (e != null) {
                    return e;
                }
            }
            throw new IllegalArgumentException("no entity #" + key);
        }
        ResourceLocation type = ResourceLocation.tryParse(key.toLowerCase(Locale.ROOT));
        Entity best = null;
        for (Entity e : me.serverLevel().getEntities(me, everywhere(), x -> true)) {
            boolean named = e.getName().getString().equalsIgnoreCase(key);
            ResourceLocation id = EntityType.getKey(e.getType());
            boolean typed = type != null && (id.equals(type) || id.getPath().equals(key.toLowerCase(Locale.ROOT)));
            if ((named || typed) && (best == null || e.distanceToSqr(me) < best.distanceToSqr(me))) {
                best = e;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("no entity '" + name + "' here");
        }
        return best;
    }

    private static AABB everywhere() {
        return new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);
    }

    private static String stack(ItemStack stack) {
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + " (" + stack.getHoverName().getString() + ")";
    }

    private static String need(String rest, String usage) {
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return rest;
    }

    private static double number(String[] a, int i) {
        if (a.length != 3) {
            throw new IllegalArgumentException("usage: !mouse x y");
        }
        try {
            return Double.parseDouble(a[i]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + a[i]);
        }
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }
}
