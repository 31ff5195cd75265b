// Stand-in for the player's mouse and keyboard: the console's ! actions (tick, key, click, screen, who, inv, block, hold, use, attack, look, quit).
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
            case "who" -> who();
            case "inv" -> inventory(rest);
            case "block" -> block(a);
            case "hold" -> hold(a);
            case "use" -> use(need(rest, "!use <entity|x y z>"));
            case "attack" -> attack(need(rest, "!attack <entity>"));
            case "look" -> System.out.println("[look] " + look(need(rest, "!look <entity|x y z>")));
            case "quit" -> game.stop();
            default -> throw new IllegalArgumentException("unknown action !" + a[0]);
        }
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

    private void use(String target) {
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

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }
}
