package com.zallabex.interaction;

import com.zallabex.ZallaBex;
import com.zallabex.net.packets.GestureKind;
import com.zallabex.net.packets.PlayerBondPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Two-player gestures: a {@link GestureKind}-valued bond between two players,
 * held server-side (who is paired, in what way, and which of them is the
 * vehicle), mirrored to the clients via {@link PlayerBondPayload}.
 *
 * <p>Every gesture except the kiss makes one player ride the other with
 * vanilla's {@code Entity#startRiding}. A bond ends when either player ends
 * it, when the two are no longer riding each other (or a kiss partner moves
 * away or sneaks), when either dies, changes level or logs out.
 */
public final class PlayerBonds {

    public static final int NONE = -1;

    /** One end's view of the bond: what the two of them are doing, who with,
     *  whether this end is the vehicle, and which side the partner is on. */
    public record Bond(int kind, int otherId, boolean vehicle, int side) {
        public GestureKind gesture() {
            return GestureKind.fromOrdinal(kind);
        }
    }

    // Server-side state, keyed by player entity id. Two entries per bond
    // (one from each player's view).
    private static final Map<Integer, Bond> SERVER = new HashMap<>();

    // Client-side mirror, kept current by PlayerBondPayload.
    private static final Map<Integer, Bond> CLIENT = new HashMap<>();

    private PlayerBonds() {}

    /**
     * The two maps are kept apart so that a server and a client running in one JVM do not share
     * bond state.
     */
    private static Map<Integer, Bond> side(Level level) {
        return level.isClientSide() ? CLIENT : SERVER;
    }

    /** Whatever bond the player is part of, or null. */
    @Nullable
    public static Bond of(Entity entity) {
        // Keyed by entity id, which is why both sides must agree on ids.
        return side(entity.level()).get(entity.getId());
    }

    /** {@link GestureKind} ordinal of the entity's bond: -1 for no bond. */
    public static int kindOf(Entity entity) {
        Bond bond = of(entity);
        return bond == null ? NONE : bond.kind();
    }

    // Preferred passenger offsets relative to the vehicle:
    // - HUG: in front of the vehicle.
    // - CARRY: raised and in front.
    // - HOLD_HAND: beside the vehicle.
    private static final double HUG_FORWARD = 0.55;
    private static final double CARRY_Y = 0.75;
    private static final double CARRY_FORWARD = 0.40;
    private static final double HOLD_SIDE = 0.90;

    // Height of a riding player's anchor above the vehicle's feet.
    private static final double PLAYER_RIDE_ANCHOR = 0.6;

    // Distance from the partner the initiator is placed at for a kiss.
    private static final double KISS_STAND_OFF = 0.90;
    // 1.5 blocks squared: break once the two move apart.
    private static final double KISS_BREAK_SQ = 2.25;

    // Hearts drip every three seconds; the server spawns the particles.
    private static final int HEART_DRIP_TICKS = 60;

    // Offsets tried in order, from the preferred one to the tightest.
    private static final double[] HUG_FORWARDS = {
            HUG_FORWARD, 0.4, 0.25, 0.1};
    private static final double[] CARRY_FORWARDS = {
            CARRY_FORWARD, 0.25, 0.1};
    private static final double[] HOLD_SIDES = {
            HOLD_SIDE, 0.7, 0.5, 0.3};

    /**
     * Where the passenger sits relative to the vehicle for a riding gesture.
     * Each offset is tried in turn and the first one where the passenger fits
     * without collision is used; if none fits, the last one is returned.
     * Returns null for gestures that do not ride (the kiss).
     */
    @Nullable
    public static Vec3 attachment(LivingEntity vehicle, Entity passenger, Bond bond) {
        GestureKind kind = bond.gesture();
        // fromOrdinal can give null for an ordinal it does not map; such a bond has no attachment.
        if (kind == null) {
            return null;
        }
        double[] steps = switch (kind) {
            case HUG -> HUG_FORWARDS;
            case CARRY -> CARRY_FORWARDS;
            case HOLD_HAND -> HOLD_SIDES;
            default -> null;
        };
        if (steps == null) {
            return null;
        }
        // Minecraft yaw turns the other way from Vec3.yRot, hence the minus. At a body yaw of 90
        // the forward offset (0, 0, size) becomes (-size, 0, 0), the -X direction that yaw faces.
        float rot = -vehicle.yBodyRot * (float) (Math.PI / 180.0);
        Vec3 spot = null;
        // The step arrays are never empty, so spot is non-null after the loop and holds the last
        // (tightest) offset tried.
        for (double size : steps) {
            spot = switch (kind) {
                // In front of the vehicle, at the riding anchor height.
                case HUG -> new Vec3(0.0, 0.0, size).yRot(rot)
                        .add(0.0, PLAYER_RIDE_ANCHOR, 0.0);
                // CARRY_Y is used directly, with no PLAYER_RIDE_ANCHOR added, so clear() puts the
                // carried player's feet 0.75 - 0.6 = 0.15 above the vehicle's feet.
                case CARRY -> new Vec3(0.0, CARRY_Y, size).yRot(rot);
                // Beside the vehicle, on the partner's side.
                default -> new Vec3(-size * bond.side(), 0.0, 0.0).yRot(rot)
                        .add(0.0, PLAYER_RIDE_ANCHOR, 0.0);
            };
            if (clear(vehicle, passenger, spot)) {
                return spot;
            }
        }
        // Nothing fits: fall back to the tightest offset.
        return spot;
    }

    // The passenger's standing box, placed at the attachment, must not
    // intersect anything in the vehicle's level.
    private static boolean clear(LivingEntity vehicle, Entity passenger, Vec3 attachment) {
        // Attachments are measured at anchor height, so the anchor is taken off again to get the
        // passenger's feet.
        Vec3 feet = vehicle.position().add(attachment)
                .subtract(0.0, PLAYER_RIDE_ANCHOR, 0.0);
        // The slight shrink keeps faces that merely touch a block from counting as a collision.
        net.minecraft.world.phys.AABB box = passenger.getDimensions(net.minecraft.world.entity.Pose.STANDING)
                .makeBoundingBox(feet).deflate(0.05);
        return vehicle.level().noCollision(passenger, box);
    }

    // --- server side ---

    /** Start the gesture from this player to {@code to} (server thread). */
    public static boolean start(ServerPlayer from, ServerPlayer to, GestureKind kind) {
        // One bond per player: end whatever either of them is doing.
        end(from);
        end(to);

        // The initiator is the vehicle, the partner rides.
        ServerPlayer vehicle = from;
        ServerPlayer passenger = to;
        int side = 0;
        if (kind == GestureKind.HOLD_HAND) {
            // Which side of the holder the partner stands on.
            side = isOnRight(vehicle, passenger) ? 1 : -1;
        }

        // Every gesture except the kiss mounts the partner on the initiator.
        boolean rides = kind != GestureKind.KISS;
        if (rides) {
            // Both entries are stored before the mount and are removed again below if the mount is
            // refused.
            put(vehicle, new Bond(kind.ordinal(), passenger.getId(), true, side));
            put(passenger, new Bond(kind.ordinal(), vehicle.getId(), false, side));
            // The second argument forces the mount. A false return still means no ride happened.
            if (!passenger.startRiding(vehicle, true)) {
                // Refused: leave no ghost bond behind.
                SERVER.remove(vehicle.getId());
                SERVER.remove(passenger.getId());
                ZallaBex.LOGGER.warn("[Bond] {} could not mount {} for {}",
                        passenger.getGameProfile().getName(),
                        vehicle.getGameProfile().getName(), kind);
                return false;
            }
            // Tell the vehicle's client about its new passenger right away.
            vehicle.connection.send(new net.minecraft.network.protocol.game.ClientboundSetPassengersPacket(vehicle));
        } else {
            stepInForKiss(from, to);
            // A kiss has no vehicle on either end, and side stays 0.
            put(from, new Bond(kind.ordinal(), to.getId(), false, 0));
            put(to, new Bond(kind.ordinal(), from.getId(), false, 0));
        }
        broadcast(from.server, from);
        broadcast(from.server, to);
        hearts(from, to);

        ZallaBex.LOGGER.info("[Bond] {} and {}: {}",
                from.getGameProfile().getName(), to.getGameProfile().getName(), kind);
        return true;
    }

    /** End any gesture {@code player} is part of (also ends the partner's
     *  side). False if there was nothing to end. */
    public static boolean end(ServerPlayer player) {
        Bond bond = SERVER.get(player.getId());
        if (bond == null) {
            return false;
        }
        MinecraftServer server = player.server;
        // The partner may already be offline. Then only this player's entry is removed here, and
        // the tick check drops the partner's entry once it finds no such player.
        ServerPlayer other = find(server, bond.otherId());
        SERVER.remove(player.getId());
        if (other != null) {
            SERVER.remove(other.getId());
        }
        // Riding gestures (kisses never ride anyone): dismount and resend
        // the vehicle's passengers.
        if (bond.gesture() != GestureKind.KISS && other != null) {
            ServerPlayer vehicle = bond.vehicle() ? player : other;
            ServerPlayer passenger = bond.vehicle() ? other : player;
            // Dismount only from this bond's vehicle, never from something else the passenger may
            // have moved onto.
            if (passenger.getVehicle() == vehicle) {
                passenger.stopRiding();
            }
            vehicle.connection.send(new net.minecraft.network.protocol.game.ClientboundSetPassengersPacket(vehicle));
        }
        broadcast(server, player);
        if (other != null) {
            broadcast(server, other);
        }
        ZallaBex.LOGGER.info("[Bond] {} let go of {}",
                player.getGameProfile().getName(),
                other == null ? "?" : other.getGameProfile().getName());
        return true;
    }

    private static void put(ServerPlayer player, Bond bond) {
        SERVER.put(player.getId(), bond);
    }

    /** Moves the initiator to a fixed stand-off in front of the partner if
     *  there is room, and turns both players to face each other. */
    private static void stepInForKiss(ServerPlayer from, ServerPlayer to) {
        Vec3 away = new Vec3(from.getX() - to.getX(), 0.0, from.getZ() - to.getZ());
        // A squared length under 1.0E-4 means the two are within 0.01 blocks of each other, too
        // close to give a usable direction.
        if (away.lengthSqr() < 1.0E-4) {
            // Standing on the same spot: use the partner's facing instead.
            away = Vec3.directionFromRotation(0.0F, to.getYRot());
        }
        // Worked example: partner at (0, 64, 0), initiator at (2, 64, 0) gives a spot at (0.9, 64,
        // 0).
        Vec3 spot = to.position().add(away.normalize().scale(KISS_STAND_OFF));
        net.minecraft.world.phys.AABB box = from.getDimensions(
                        net.minecraft.world.entity.Pose.STANDING)
                .makeBoundingBox(spot).deflate(0.05);
        if (from.level().noCollision(from, box)) {
            from.connection.teleport(spot.x, spot.y, spot.z,
                    yawToward(spot, to.position()), from.getXRot());
        } else {
            // No room: keep position, still face the partner.
            from.connection.teleport(from.getX(), from.getY(), from.getZ(),
                    yawToward(from.position(), to.position()), from.getXRot());
        }
        // Turn the partner to face the initiator as well.
        to.connection.teleport(to.getX(), to.getY(), to.getZ(),
                yawToward(to.position(), from.position()), to.getXRot());
    }

    private static float yawToward(Vec3 fromPos, Vec3 toPos) {
        // atan2 measures from +X, while yaw 0 faces +Z, hence the -90. A target straight along +Z
        // gives 90 - 90 = 0.
        return (float) (Mth.atan2(toPos.z - fromPos.z, toPos.x - fromPos.x) * (180.0 / Math.PI)) - 90.0F;
    }

    private static void broadcast(MinecraftServer server, ServerPlayer player) {
        Bond bond = SERVER.get(player.getId());
        PlayerBondPayload payload = bond == null
                ? new PlayerBondPayload(player.getId(), NONE, 0, false, 0)
                : new PlayerBondPayload(player.getId(), bond.kind(), bond.otherId(),
                bond.vehicle(), bond.side());
        // Every client keeps a mirror of every bond, not only the two players in it.
        PacketDistributor.sendToAllPlayers(payload);
    }

    @Nullable
    private static ServerPlayer find(MinecraftServer server, int entityId) {
        // Linear scan by entity id; null if no online player has it.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getId() == entityId) {
                return p;
            }
        }
        return null;
    }

    /** True if the partner stands to the holder's right (from the holder's
     *  own perspective). */
    private static boolean isOnRight(Player holder, Player partner) {
        float yaw = holder.yBodyRot * (float) (Math.PI / 180.0);
        double dx = partner.getX() - holder.getX();
        double dz = partner.getZ() - holder.getZ();
        // The holder's right is (-cos yaw, -sin yaw) in (x,z) for
        // Minecraft's convention; dot > 0 means "on the right side".
        return (-dx * Mth.cos(yaw) - dz * Mth.sin(yaw)) > 0.0;
    }

    private static void hearts(ServerPlayer a, ServerPlayer b) {
        if (a.level() instanceof net.minecraft.server.level.ServerLevel level) {
            double x = (a.getX() + b.getX()) / 2.0;
            // Hearts appear at the midpoint between the two, raised by 70% of the first player's
            // eye height.
            double y = (a.getY() + b.getY()) / 2.0 + a.getEyeHeight() * 0.7;
            double z = (a.getZ() + b.getZ()) / 2.0;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    x, y, z, 4, 0.3, 0.2, 0.3, 0.0);
        }
    }

    // --- per-tick check ---

    /**
     * Checks each active bond every tick and ends it when a partner is gone,
     * dead or in another level, when a kiss partner moves away or sneaks, or
     * when a riding pair is no longer riding each other. Also drips hearts
     * periodically for bonds that stay.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // With no bonds there is nothing to check and no hearts to drip.
        if (SERVER.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        // Copy: end() modifies SERVER.
        List<Integer> ids = new ArrayList<>(SERVER.keySet());
        for (int id : ids) {
            Bond bond = SERVER.get(id);
            if (bond == null) {
                continue; // partner already ended this tick
            }
            ServerPlayer player = find(server, id);
            // The entry is dropped without a broadcast, because no player with this id remains.
            if (player == null) {
                SERVER.remove(id);
                continue;
            }
            ServerPlayer other = find(server, bond.otherId());
            // Levels are compared by identity, so a dimension change ends the bond.
            boolean over = other == null || !other.isAlive() || !player.isAlive()
                    || other.level() != player.level();
            if (!over) {
                if (bond.gesture() == GestureKind.KISS) {
                    // Breaks on distance or when either player sneaks.
                    over = player.distanceToSqr(other) > KISS_BREAK_SQ
                            || player.isShiftKeyDown()
                            || other.isShiftKeyDown();
                } else {
                    // Riding gestures end once the passenger is no longer
                    // riding its vehicle.
                    ServerPlayer passenger = bond.vehicle() ? other : player;
                    ServerPlayer vehicle = bond.vehicle() ? player : other;
                    // Any dismount, for example by sneaking, ends a riding gesture on the next
                    // tick.
                    over = passenger.getVehicle() != vehicle;
                }
            }
            if (over) {
                end(player);
                continue;
            }
            // Drip hearts from only one end of each bond (the vehicle, or
            // for a kiss the lower id).
            if (tick % HEART_DRIP_TICKS == 0
                    && (bond.vehicle() || (bond.gesture() == GestureKind.KISS && id < bond.otherId()))) {
                hearts(player, other);
            }
        }
    }

    /** Leaving the game ends the bond. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            end(player);
        }
    }

    /** Cancels suffocation damage server-side for a player riding a player
     *  who is part of a bond. */
    @SubscribeEvent
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (!event.getSource().is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)) {
            return;
        }
        if (event.getEntity() instanceof Player held && !held.level().isClientSide()) {
            // Only suffocation damage is cancelled, and only while the rider's vehicle has a bond
            // entry.
            if (held.getVehicle() instanceof Player holder && SERVER.containsKey(holder.getId())) {
                event.setCanceled(true);
            }
        }
    }

    /** Sends all existing bonds to a joining player, who missed the
     *  broadcasts made while offline. */
    @SubscribeEvent
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer joiner) {
            for (Map.Entry<Integer, Bond> e : SERVER.entrySet()) {
                Bond b = e.getValue();
                PacketDistributor.sendToPlayer(joiner, new PlayerBondPayload(
                        e.getKey(), b.kind(), b.otherId(), b.vehicle(), b.side()));
            }
        }
    }

    // --- client mirror ---

    public static void clientSet(PlayerBondPayload payload) {
        // NONE is the "no bond" value on the wire as well; it removes the mirror entry.
        if (payload.kind() == NONE) {
            CLIENT.remove(payload.playerId());
        } else {
            CLIENT.put(payload.playerId(),
                    new Bond(payload.kind(), payload.otherId(), payload.vehicle(), payload.side()));
        }
    }

    public static void clientClear() {
        // Mirror entries otherwise stay until a NONE payload arrives for that player.
        CLIENT.clear();
    }
}
