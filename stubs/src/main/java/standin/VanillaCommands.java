// Stand-in for the few vanilla commands the jobs use to set up a world: /tp, /time set, /give, /summon (an item entity with its stack), /setblock, /fill, /kill, /gamemode, /weather, /fillbiome.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * Each command takes its arguments as one string, read here: coordinates may be relative
 * ({@code ~}, {@code ~2}); targets are {@code @s}, {@code @p}, {@code @a}, {@code @e},
 * {@code @e[type=zombie]} or a player name.
 */
final class VanillaCommands {
    private VanillaCommands() {
    }

    interface Body {
        int run(CommandSourceStack source, String[] args);
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        add(dispatcher, "tp", VanillaCommands::teleport);
        add(dispatcher, "teleport", VanillaCommands::teleport);
        add(dispatcher, "time", VanillaCommands::time);
        add(dispatcher, "give", VanillaCommands::give);
        add(dispatcher, "summon", VanillaCommands::summon);
        add(dispatcher, "setblock", VanillaCommands::setblock);
        add(dispatcher, "fill", VanillaCommands::fill);
        add(dispatcher, "kill", VanillaCommands::kill);
        add(dispatcher, "gamemode", VanillaCommands::gamemode);
        add(dispatcher, "weather", VanillaCommands::weather);
        add(dispatcher, "fillbiome", VanillaCommands::fillbiome);
    }

    private static void add(CommandDispatcher<CommandSourceStack> dispatcher, String name, Body body) {
        dispatcher.register(Commands.literal(name)
                .executes(ctx -> call(ctx, body, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(ctx -> call(ctx, body, StringArgumentType.getString(ctx, "args")))));
    }

    private static int call(CommandContext<CommandSourceStack> ctx, Body body, String args) {
        String text = args.strip();
        try {
            // Arguments are split on whitespace here, where vanilla parses them with typed
            // brigadier arguments. So a value that holds a space, such as a data tag, falls apart
            // into several words.
            return body.run(ctx.getSource(), text.isEmpty() ? new String[0] : text.split("\\s+"));
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    // /tp <x y z> | <targets> <x y z> | <targets> <destination> | <destination>
    private static int teleport(CommandSourceStack src, String[] a) {
        List<Entity> targets;
        Vec3 to;
        // Only plain and ~ coordinates are read here. Vanilla also takes ^ local coordinates and
        // rotation or facing arguments.
        if (a.length == 3) {
            targets = List.of(self(src));
            to = position(src, a, 0);
        } else if (a.length == 4) {
            targets = targets(src, a[0]);
            to = position(src, a, 1);
        } else if (a.length == 1 || a.length == 2) {
            targets = a.length == 1 ? List.of(self(src)) : targets(src, a[0]);
            List<Entity> destination = targets(src, a[a.length - 1]);
            if (destination.size() != 1) {
                throw new IllegalArgumentException("The destination must be one entity");
            }
            to = destination.get(0).position();
        } else {
            throw new IllegalArgumentException("Usage: /tp [targets] <x y z | destination>");
        }
        for (Entity e : targets) {
            if (NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(e, to.x, to.y, to.z)).isCanceled()) {
                continue;
            }
            e.teleportTo(src.getLevel(), to.x, to.y, to.z, Set.of(), e.getYRot(), e.getXRot());
        }
        String who = targets.size() == 1 ? targets.get(0).getName().getString() : targets.size() + " entities";
        src.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", who, to.x, to.y, to.z)), true);
        return targets.size();
    }

    // /time set <day|noon|night|midnight|ticks>
    private static int time(CommandSourceStack src, String[] a) {
        if (a.length != 2 || !a[0].equals("set")) {
            throw new IllegalArgumentException("Usage: /time set <day|noon|night|midnight|ticks>");
        }
        // Vanilla also accepts /time add, /time query and times with d, s or t units. Here only
        // set with a bare tick count or one of these four names works.
        int time = switch (a[1]) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> integer(a[1]);
        };
        for (ServerLevel level : src.getServer().getAllLevels()) {
            level.setDayTime(time);
        }
        src.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    // /give <targets> <item> [count]
    private static int give(CommandSourceStack src, String[] a) {
        if (a.length < 2 || a.length > 3) {
            throw new IllegalArgumentException("Usage: /give <targets> <item> [count]");
        }
        Item item = BuiltInRegistries.ITEM.get(id(a[1]));
        if (item == null || item == Items.AIR) {
            throw new IllegalArgumentException("Unknown item '" + a[1] + "'");
        }
        // Vanilla rejects counts below one and caps the count at a hundred stacks. Here there is
        // no cap, and a count of 0 gives nothing yet still reports success.
        int count = a.length == 3 ? integer(a[2]) : 1;
        List<ServerPlayer> players = players(src, a[0]);
        for (ServerPlayer p : players) {
            int left = count;
            while (left > 0) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultInstance().getMaxStackSize()));
                left -= stack.getCount();
                // When the whole stack fits, vanilla also plays the pickup sound and spawns a
                // vanished item entity. Here a stack that fits leaves no such trace.
                if (!p.getInventory().add(stack) || !stack.isEmpty()) {
                    p.drop(stack, false);
                }
            }
        }
        String name = new ItemStack(item).getHoverName().getString();
        src.sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to "
                + (players.size() == 1 ? players.get(0).getName().getString() : players.size() + " players")), true);
        return players.size();
    }

    // /summon <entity> [x y z] [{Item:{id:"...",count:n}}] (the data tag only for an item entity's stack)
    private static int summon(CommandSourceStack src, String[] a) {
        if (a.length != 1 && a.length != 4 && !(a.length == 5 && a[4].startsWith("{"))) {
            throw new IllegalArgumentException("Usage: /summon <entity> [x y z] [nbt]");
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id(a[0])).orElse(null);
        if (type == null || !type.canSummon()) {
            throw new IllegalArgumentException("Unable to summon entity");
        }
        Vec3 at = a.length >= 4 ? position(src, a, 1) : src.getPosition();
        // When no data tag is given, vanilla runs a mob's spawn setup (finalizeSpawn), and it
        // reads any data tag as full SNBT. Here neither happens, beyond setting an item entity's
        // stack.
        Entity entity = type.create(src.getLevel());
        if (entity == null) {
            throw new IllegalArgumentException("Unable to summon entity");
        }
        if (a.length == 5) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("Item:\\{id:\"([^\"]+)\"(?:,count:(\\d+))?\\}").matcher(a[4]);
            if (!(entity instanceof net.minecraft.world.entity.item.ItemEntity item) || !m.find()) {
                throw new IllegalArgumentException("Only {Item:{id:\"...\",count:n}} on an item is understood");
            }
            item.setItem(new ItemStack(BuiltInRegistries.ITEM.get(id(m.group(1))), m.group(2) == null ? 1 : Integer.parseInt(m.group(2))));
        }
        entity.moveTo(at.x, at.y, at.z, src.getLevel().getRandom().nextFloat() * 360.0F, 0.0F);
        if (!src.getLevel().addFreshEntity(entity)) {
            throw new IllegalArgumentException("Unable to summon entity");
        }
        src.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    // /setblock <x y z> <block>
    private static int setblock(CommandSourceStack src, String[] a) {
        if (a.length != 4) {
            throw new IllegalArgumentException("Usage: /setblock <x y z> <block>");
        }
        BlockPos pos = blockPos(src, a, 0);
        // Vanilla also takes replace, keep and destroy modes and block data, and it rejects
        // unloaded or out-of-world positions. None of that is done here.
        if (!src.getLevel().setBlock(pos, state(a[3]), 3)) {
            throw new IllegalArgumentException("Could not set the block");
        }
        src.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    // /fill <x1 y1 z1> <x2 y2 z2> <block>
    private static int fill(CommandSourceStack src, String[] a) {
        if (a.length != 7) {
            throw new IllegalArgumentException("Usage: /fill <from> <to> <block>");
        }
        BlockPos from = blockPos(src, a, 0);
        BlockPos to = blockPos(src, a, 3);
        net.minecraft.world.level.block.state.BlockState state = state(a[6]);
        long volume = (long) (Math.abs(to.getX() - from.getX()) + 1) * (Math.abs(to.getY() - from.getY()) + 1)
                * (Math.abs(to.getZ() - from.getZ()) + 1);
        // Vanilla also takes destroy, hollow, keep, outline and replace modes and rejects unloaded
        // areas. Here every block in the box is simply set.
        if (volume > 32768) {
            throw new IllegalArgumentException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        }
        int changed = 0;
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (src.getLevel().setBlock(pos, state, 3)) {
                changed++;
            }
        }
        if (changed == 0) {
            throw new IllegalArgumentException("No blocks were filled");
        }
        int n = changed;
        src.sendSuccess(() -> Component.literal("Successfully filled " + n + " block(s)"), true);
        return n;
    }

    // /fillbiome <x1 y1 z1> <x2 y2 z2> <biome>: every 4x4x4 biome cell the box touches.
    private static int fillbiome(CommandSourceStack src, String[] a) {
        if (a.length != 7) {
            throw new IllegalArgumentException("Usage: /fillbiome <from> <to> <biome>");
        }
        BlockPos from = blockPos(src, a, 0);
        BlockPos to = blockPos(src, a, 3);
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome> key = net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.BIOME, id(a[6]));
        if (src.getLevel().registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME).getHolder(key).isEmpty()) {
            throw new IllegalArgumentException("Unknown biome '" + a[6] + "'");
        }
        int cells = 0;
        for (int x = Math.min(from.getX(), to.getX()) >> 2; x <= Math.max(from.getX(), to.getX()) >> 2; x++) {
            for (int y = Math.min(from.getY(), to.getY()) >> 2; y <= Math.max(from.getY(), to.getY()) >> 2; y++) {
                for (int z = Math.min(from.getZ(), to.getZ()) >> 2; z <= Math.max(from.getZ(), to.getZ()) >> 2; z++) {
                    // Vanilla rejects boxes over 32768 blocks and resends the changed chunks'
                    // biomes to players. Neither is done here.
                    src.getLevel().setBiome(new BlockPos(x << 2, y << 2, z << 2), key);
                    cells++;
                }
            }
        }
        int n = cells * 64;
        src.sendSuccess(() -> Component.literal(n + " biome entries set between " + from.getX() + ", " + from.getY() + ", " + from.getZ()
                + " and " + to.getX() + ", " + to.getY() + ", " + to.getZ()), true);
        return n;
    }

    // /kill [targets]
    private static int kill(CommandSourceStack src, String[] a) {
        List<Entity> targets = a.length == 0 ? List.of(self(src)) : targets(src, a[0]);
        for (Entity e : targets) {
            e.kill();
        }
        src.sendSuccess(() -> Component.literal(targets.size() == 1 ? "Killed " + targets.get(0).getName().getString()
                : "Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    // /gamemode <survival|creative|adventure|spectator> [targets]
    private static int gamemode(CommandSourceStack src, String[] a) {
        if (a.length < 1 || a.length > 2) {
            throw new IllegalArgumentException("Usage: /gamemode <mode> [targets]");
        }
        GameType mode = null;
        for (GameType type : GameType.values()) {
            if (type.getName().equals(a[0])) {
                mode = type;
            }
        }
        if (mode == null) {
            throw new IllegalArgumentException("Unknown game mode '" + a[0] + "'");
        }
        List<ServerPlayer> players = a.length == 2 ? players(src, a[1]) : List.of(player(self(src)));
        String modeName = a[0].substring(0, 1).toUpperCase(Locale.ROOT) + a[0].substring(1) + " Mode";
        for (ServerPlayer p : players) {
            // Vanilla skips players already in the mode, sending them no message and leaving them
            // out of the count. Here every player is counted and gets a message.
            p.gameMode.changeGameModeForPlayer(mode);
            String who = p == src.getEntity() ? "own" : p.getName().getString() + "'s";
            src.sendSuccess(() -> Component.literal("Set " + who + " game mode to " + modeName), true);
        }
        return players.size();
    }

    // /weather <clear|rain|thunder>
    private static int weather(CommandSourceStack src, String[] a) {
        if (a.length < 1) {
            throw new IllegalArgumentException("Usage: /weather <clear|rain|thunder> [duration]");
        }
        ServerLevel level = src.getServer().overworld();
        switch (a[0]) {
            // Vanilla reads the optional duration and otherwise picks random lengths. Here any
            // duration is ignored and each weather lasts a fixed 6000 ticks.
            case "clear" -> level.setWeatherParameters(6000, 0, false, false);
            case "rain" -> level.setWeatherParameters(0, 6000, true, false);
            case "thunder" -> level.setWeatherParameters(0, 6000, true, true);
            default -> throw new IllegalArgumentException("Unknown weather '" + a[0] + "'");
        }
        String what = a[0].equals("clear") ? "clear" : a[0].equals("rain") ? "rain" : "rain & thunder";
        src.sendSuccess(() -> Component.literal("Set the weather to " + what), true);
        return 1;
    }

    // ---- arguments ----

    private static ResourceLocation id(String text) {
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Invalid id '" + text + "'");
        }
        return id;
    }

    // A block with optional properties, as in minecraft:wheat[age=7].
    private static net.minecraft.world.level.block.state.BlockState state(String text) {
        Block block = block(text);
        net.minecraft.world.level.block.state.BlockState state = block.defaultBlockState();
        if (!text.contains("[")) {
            return state;
        }
        for (String pair : text.substring(text.indexOf('[') + 1, text.lastIndexOf(']')).split(",")) {
            String[] kv = pair.split("=", 2);
            var property = block.getStateDefinition().getProperty(kv[0].strip());
            if (property == null || kv.length < 2) {
                throw new IllegalArgumentException("Block " + BuiltInRegistries.BLOCK.getKey(block) + " has no property '" + kv[0] + "'");
            }
            state = with(state, property, kv[1].strip());
        }
        return state;
    }

    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState with(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property, String value) {
        T v = property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Invalid value '" + value + "' for " + property.getName()));
        return state.setValue(property, v);
    }

    private static Block block(String text) {
        String name = text.contains("[") ? text.substring(0, text.indexOf('[')) : text;
        Block block = BuiltInRegistries.BLOCK.get(id(name));
        if (block == null || block == Blocks.AIR && !id(name).getPath().equals("air")) {
            throw new IllegalArgumentException("Unknown block type '" + name + "'");
        }
        return block;
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer '" + text + "'");
        }
    }

    private static double coordinate(String text, double origin) {
        try {
            if (text.startsWith("~")) {
                return origin + (text.length() == 1 ? 0.0 : Double.parseDouble(text.substring(1)));
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid coordinate '" + text + "'");
        }
    }

    // Whole numbers given for x and z stand for the block's centre, as vanilla reads them.
    private static Vec3 position(CommandSourceStack src, String[] a, int i) {
        if (a.length < i + 3) {
            throw new IllegalArgumentException("Expected x y z");
        }
        Vec3 o = src.getPosition();
        double x = coordinate(a[i], o.x) + (a[i].matches("-?\\d+") ? 0.5 : 0.0);
        double y = coordinate(a[i + 1], o.y);
        double z = coordinate(a[i + 2], o.z) + (a[i + 2].matches("-?\\d+") ? 0.5 : 0.0);
        return new Vec3(x, y, z);
    }

    private static BlockPos blockPos(CommandSourceStack src, String[] a, int i) {
        if (a.length < i + 3) {
            throw new IllegalArgumentException("Expected x y z");
        }
        Vec3 o = src.getPosition();
        return BlockPos.containing(coordinate(a[i], o.x), coordinate(a[i + 1], o.y), coordinate(a[i + 2], o.z));
    }

    private static Entity self(CommandSourceStack src) {
        if (src.getEntity() == null) {
            throw new IllegalArgumentException("An entity is required to run this command here");
        }
        return src.getEntity();
    }

    private static ServerPlayer player(Entity e) {
        if (e instanceof ServerPlayer p) {
            return p;
        }
        throw new IllegalArgumentException("A player is required to run this command here");
    }

    private static List<ServerPlayer> players(CommandSourceStack src, String selector) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : targets(src, selector)) {
            out.add(player(e));
        }
        return out;
    }

    private static List<Entity> targets(CommandSourceStack src, String selector) {
        List<Entity> out = new ArrayList<>();
        List<ServerPlayer> everyone = src.getServer().getPlayerList().getPlayers();
        // Only bare selectors and @e[type=...] are read here. Vanilla also accepts other selector
        // arguments and UUIDs, and its @e searches every dimension, while here @e sees only the
        // source's level.
        switch (selector) {
            case "@s" -> out.add(self(src));
            case "@p" -> everyone.stream()
                    .min((p, q) -> Double.compare(p.distanceToSqr(src.getPosition()), q.distanceToSqr(src.getPosition())))
                    .ifPresent(out::add);
            case "@a" -> out.addAll(everyone);
            default -> {
                if (selector.startsWith("@e")) {
                    String type = selector.matches("@e\\[type=[^\\]]+\\]") ? selector.substring(8, selector.length() - 1) : null;
                    ResourceLocation typeId = type == null ? null : id(type);
                    AABB everywhere = new AABB(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7);
                    for (Entity e : src.getLevel().getEntities((Entity) null, everywhere, e -> true)) {
                        if (typeId == null || typeId.equals(EntityType.getKey(e.getType()))) {
                            out.add(e);
                        }
                    }
                } else {
                    for (ServerPlayer p : everyone) {
                        if (p.getGameProfile().getName().equalsIgnoreCase(selector)) {
                            out.add(p);
                        }
                    }
                }
            }
        }
        if (out.isEmpty()) {
            throw new IllegalArgumentException("No entity was found");
        }
        return out;
    }
}
