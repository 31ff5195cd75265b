// Stand-in for the game start: a NeoForge loader and an integrated Minecraft server and client in one process, with a console; also the API the tests drive.
package standin;

import com.mojang.authlib.GameProfile;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.presence.CompanionPresence;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Start: {@code java -cp ... standin.Game [--dir DIR] [--mods id,id] [--player NAME]}; then one
 * console line at a time on stdin ({@code /command}, {@code !action}), 20 ticks a second
 * between lines. Tests: {@link #start}, {@link #run}, {@link #tick}, {@link #tickUntil},
 * the accessors, {@link #stop}.
 */
public final class Game {
    static {
        // The mod's log (slf4j-simple) goes to stdout with everything else a player sees.
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
        // The event bus logs through log4j-api: its plain logger, without the warning that there is no other.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private static final int TICK_MILLIS = 50;
    // The flat ground: a square this many blocks across around 0,0.
    private static final int GROUND_HALF_WIDTH = 48;

    private final Path dir;
    private final Output output;
    private final Minecraft mc;
    private final MinecraftServer server;
    private final Commands commands = new Commands();
    private final ServerPlayer player;
    private final ClientSide client;
    private final Console console;
    private boolean stopped;
    // Players logged in with !login, by name; and the one whose line is running (null: the main player).
    // The main player has logged out (!logout NAME) and not yet back.
    private boolean away;
    private final java.util.Map<String, OtherPlayer> others = new java.util.LinkedHashMap<>();
    private ServerPlayer acting;

    private Game(Path dir, List<String> mods, String playerName) {
        this.dir = dir;
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.output = Output.install();
        SoundCard.install();
        this.mc = Loader.start(dir, mods, playerName);

        server = new MinecraftServer(dir, dir.resolve("world"), Loader.registryAccess()) {
            @Override
            public boolean isDedicatedServer() {
                return false;
            }
        };
        server.setPlayerList(new PlayerList(server) {
        });
        // The server's data packs: the vanilla recipes and those of the loaded stand-in mods.
        server.getRecipeManager().replaceRecipes(java.util.stream.Stream.concat(VanillaRecipes.all().stream(), OtherMods.recipes().stream()).toList());
        flatGround(server.overworld(), -64, Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
        flatGround(server.getLevel(Level.NETHER), 0, Blocks.BEDROCK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState(),
                Blocks.NETHERRACK.defaultBlockState(), Blocks.NETHERRACK.defaultBlockState());
        server.overworld().setDefaultSpawnPos(new BlockPos(0, -60, 0), 0.0F);
        if (!Files.exists(dir.resolve("world/level.dat"))) {
            server.overworld().setDayTime(1000);
        }
        GameProfile profile = new GameProfile(offlineId(playerName), playerName);
        server.setSingleplayerProfile(profile);

        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        VanillaCommands.register(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        PacketDistributor.setSink(this::deliver);

        player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.connection = new ServerGamePacketListenerImpl(player);
        server.getPlayerList().getPlayers().add(player);
        server.overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        client = new ClientSide(this, mc, player);
        console = new Console(this, client);
        client.reportScreen();
    }

    /** Starts the game: {@code --dir DIR} (default ./run), {@code --mods id,id}, {@code --player NAME} (default Dev). */
    public static Game start(String... args) {
        Path dir = Path.of("run");
        List<String> mods = new ArrayList<>();
        String name = "Dev";
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--dir" -> dir = Path.of(value);
                case "--mods" -> mods = Arrays.stream(value.split(",")).map(String::strip).filter(s -> !s.isEmpty()).toList();
                case "--player" -> name = value;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
            i++;
        }
        return new Game(dir.toAbsolutePath().normalize(), mods, name);
    }

    // Offline-mode players: the id is derived from the name, so it is the same on every run.
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static void flatGround(ServerLevel level, int bottomY, BlockState... layers) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -GROUND_HALF_WIDTH; x < GROUND_HALF_WIDTH; x++) {
            for (int z = -GROUND_HALF_WIDTH; z < GROUND_HALF_WIDTH; z++) {
                for (int i = 0; i < layers.length; i++) {
                    level.setBlock(pos.set(x, bottomY + i, z), layers[i], 2);
                }
            }
        }
    }

    // ---- the test API ----

    /** One console line ({@code /command}, {@code !action} or a {@code #comment}); returns the lines it printed. */
    public List<String> run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#") || stopped) {
            return List.of();
        }
        int before = output.size();
        System.out.println("> " + text);
        try {
            if (text.startsWith("/")) {
                command(player, text);
            } else if (text.startsWith("!")) {
                console.run(text.substring(1).strip());
            } else {
                System.out.println("[console] a line is a /command or an !action");
            }
        } catch (IllegalArgumentException e) {
            System.out.println("[console] " + e.getMessage());
        }
        if (!stopped && !away) {
            client.refresh();
            client.reportScreen();
        }
        return output.linesFrom(before);
    }

    /** Runs n ticks at once (no waiting). */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            tickOnce();
        }
    }

    /** Ticks at game speed (20 a second, so HTTP answers can arrive) until cond holds or maxTicks have run. */
    public boolean tickUntil(BooleanSupplier cond, int maxTicks) {
        long next = System.nanoTime();
        for (int i = 0; i < maxTicks && !stopped; i++) {
            if (cond.getAsBoolean()) {
                return true;
            }
            next += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
            sleepUntil(next);
            tickOnce();
        }
        return cond.getAsBoolean();
    }

    void tickPaced(int n) {
        tickUntil(() -> false, n);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return player.serverLevel();
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return mc;
    }

    public Path dir() {
        return dir;
    }

    /** The player's companion in the world, or null. */
    @Nullable
    public WhispersEntity companion() {
        return CompanionPresence.of(player);
    }

    /** Everything printed since the start, one entry a line. */
    public List<String> lines() {
        return output.lines();
    }

    public boolean stopped() {
        return stopped;
    }

    /** Logs out, stops the server (saving its data) and frees the process-wide state for the next start. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        client.logout();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            p.serverLevel().removePlayerImmediately(p, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
            server.getPlayerList().getPlayers().remove(p);
        }
        server.saveEverything(false, true, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
        PacketDistributor.setSink(null);
        output.uninstall();
    }

    // ---- a second player ----

    // Another player joins the world beside the main one (their own game, sharing this server).
    void login(String name) {
        if (name.equals(player.getGameProfile().getName()) && away) {
            // The main player comes back: saved where they left, in that level.
            away = false;
            server.getPlayerList().getPlayers().add(player);
            player.serverLevel().addFreshEntity(player);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            client.login();
            System.out.println("[join] " + name + " joined the game");
            return;
        }
        if (others.containsKey(name) || name.equals(player.getGameProfile().getName())) {
            throw new IllegalArgumentException(name + " is already here");
        }
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(offlineId(name), name), ClientInformation.createDefault());
        p.connection = new ServerGamePacketListenerImpl(p);
        p.moveTo(player.getX() + 2.0, player.getY(), player.getZ(), 0.0F, 0.0F);
        server.getPlayerList().getPlayers().add(p);
        server.overworld().addFreshEntity(p);
        others.put(name, new OtherPlayer(mc, p, command -> server.execute(() -> command(p, command))));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        System.out.println("[join] " + name + " joined the game");
    }

    void logout(String name) {
        if (name.equals(player.getGameProfile().getName()) && !away) {
            // The main player leaves; the server runs on (as a LAN world would) until they log in again.
            client.logout();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
            server.getPlayerList().getPlayers().remove(player);
            away = true;
            System.out.println("[join] " + name + " left the game");
            return;
        }
        OtherPlayer other = other(name);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(other.serverPlayer));
        other.serverPlayer.serverLevel().removePlayerImmediately(other.serverPlayer, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        server.getPlayerList().getPlayers().remove(other.serverPlayer);
        others.remove(name);
        System.out.println("[join] " + name + " left the game");
    }

    // A line as that player: a /command typed by them, or an ! action on their screen.
    void as(String name, String line) {
        OtherPlayer other = other(name);
        if (line.startsWith("/")) {
            command(other.serverPlayer, line);
            return;
        }
        if (!line.startsWith("!")) {
            throw new IllegalArgumentException("usage: !as NAME </command|!action>");
        }
        acting = other.serverPlayer;
        try {
            other.act(mc, () -> console.run(line.substring(1).strip()));
        } finally {
            acting = null;
        }
    }

    // The player whose !as line is running, or null for the main player.
    @Nullable
    ServerPlayer acting() {
        return acting;
    }

    private OtherPlayer other(String name) {
        OtherPlayer other = others.get(name);
        if (other == null) {
            throw new IllegalArgumentException("no player " + name + " (use !login " + name + ")");
        }
        return other;
    }

    // ---- the host's work ----

    void tickOnce() {
        server.tickServer(() -> true);
        if (away) {
            return; // no client while the main player is logged out
        }
        // The client view shares the server's entity objects; of the packets only what it lacks is read.
        client.receive(player.connection.drainSent());
        client.tick();
    }

    void command(ServerPlayer who, String line) {
        commands.performPrefixedCommand(new CommandSourceStack(who, who.position(), who.serverLevel(), server, who), line);
    }

    // A command typed on the server's own console: no entity, at the world spawn; its feedback is printed as [server].
    void consoleCommand(String line) {
        CommandSource console = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                System.out.println("[server] " + message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        };
        ServerLevel overworld = server.overworld();
        commands.performPrefixedCommand(new CommandSourceStack(console, Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()),
                overworld, server, null), line);
    }

    // The server's handling of a use on an entity (ServerGamePacketListenerImpl.handleInteract, Player.interactOn).
    InteractionResult interactOn(ServerPlayer who, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(who, hand, target));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        // Unlike the game's Player.interactOn, only the target's own interact runs here: when it
        // passes, the held item's interaction with a living entity is not tried, and there is no
        // spectator handling.
        return target.interact(who, hand);
    }

    // The server's handling of a use on a block: the held item's useOn.
    InteractionResult useOn(ServerPlayer who, BlockHitResult hit, InteractionHand hand) {
        ItemStack held = who.getItemInHand(hand);
        // An empty hand gives PASS at once, so the clicked block's own use without an item never
        // runs here, unlike the game, which lets a block react to an empty hand. No
        // PlayerInteractEvent.RightClickBlock is posted either, unlike NeoForge.
        if (held.isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockState clicked = who.level().getBlockState(hit.getBlockPos());
        // Of all blocks, only a jukebox gets its useItemOn, and only a SUCCESS result stops the
        // item's useOn. In the game every clicked block's useItemOn runs first, and any consuming
        // result ends the use.
        if (clicked.getBlock() instanceof net.minecraft.world.level.block.JukeboxBlock jukebox && jukebox.useItemOn(held, clicked,
                who.level(), hit.getBlockPos(), who, hand, hit) == net.minecraft.world.ItemInteractionResult.SUCCESS) {
            return InteractionResult.SUCCESS;
        }
        return held.useOn(new UseOnContext(who.level(), who, hand, held, hit));
    }

    // The server's handling of an attack: AttackEntityEvent, then a hit for the player's attack damage.
    boolean attack(ServerPlayer who, Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(who, target)).isCanceled()) {
            return false;
        }
        who.swing(InteractionHand.MAIN_HAND);
        // Unlike the game's Player.attack, the damage is just the ATTACK_DAMAGE attribute value.
        // There is no attack-strength cooldown scaling, critical hit, knockback, sweep or
        // enchantment bonus, and no reach or attackability check.
        return target.hurt(who.damageSources().playerAttack(who), (float) who.getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    // PacketDistributor's sink: over the wire through the payload's codec, handled on the receiving side's thread.
    private void deliver(@Nullable ServerPlayer receiver, CustomPacketPayload payload) {
        NetworkRegistry.PayloadRegistration<?> registration = NetworkRegistry.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        }
        boolean toServer = receiver == null;
        if (toServer ? !registration.toServer() : !registration.toClient()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toServer ? "server" : "client"));
        }
        CustomPacketPayload received = overTheWire(registration, payload);
        if (toServer) {
            ServerPlayer from = acting != null ? acting : player;
            server.execute(() -> handle(registration, received, from));
        } else if (others.containsKey(receiver.getGameProfile().getName())) {
            others.get(receiver.getGameProfile().getName()).post(p -> handle(registration, received, p));
        } else if (receiver == player) {
            mc.execute(() -> {
                if (mc.player != null) {
                    handle(registration, received, mc.player);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> T overTheWire(NetworkRegistry.PayloadRegistration<T> registration,
                                                         CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        codec.encode(buf, (T) payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                    + " bytes unread");
        }
        buf.release();
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(NetworkRegistry.PayloadRegistration<T> registration,
                                                               CustomPacketPayload payload, Player receiver) {
        registration.handler().handle((T) payload, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static void sleepUntil(long nanoTime) {
        long wait = nanoTime - System.nanoTime();
        if (wait > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- the console ----

    public static void main(String[] args) {
        Game game = start(args);
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (IOException e) {
                System.err.println("console: " + e);
            }
            input.add(end);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        try {
            console(game, input, end);
        } catch (RuntimeException | Error e) {
            System.err.println("The game crashed:");
            e.printStackTrace();
            System.exit(1);
        }
        game.stop();
        System.exit(0);
    }

    // One line at a time as they come; 20 ticks a second while none is waiting.
    private static void console(Game game, BlockingQueue<String> input, String end) {
        long next = System.nanoTime();
        while (!game.stopped()) {
            String line;
            try {
                line = input.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (line == end) {
                break;
            }
            if (line != null) {
                game.run(line);
                next = System.nanoTime();
                continue;
            }
            game.tickOnce();
            next += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
        }
    }

    // Everything written to stdout, kept line by line (and still written through).
    private static final class Output extends OutputStream {
        private final PrintStream original;
        private final List<String> lines = new ArrayList<>();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        private Output(PrintStream original) {
            this.original = original;
        }

        static Output install() {
            Output output = new Output(System.out);
            System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
            return output;
        }

        void uninstall() {
            System.out.flush();
            System.setOut(original);
        }

        synchronized List<String> lines() {
            return List.copyOf(lines);
        }

        synchronized int size() {
            return lines.size();
        }

        synchronized List<String> linesFrom(int index) {
            return List.copyOf(lines.subList(Math.min(index, lines.size()), lines.size()));
        }

        @Override
        public synchronized void write(int b) {
            original.write(b);
            if (b == '\n') {
                String line = pending.toString(StandardCharsets.UTF_8);
                lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                pending.reset();
            } else {
                pending.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            original.flush();
        }
    }
}
