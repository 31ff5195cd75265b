package com.zallabex.compat;

import com.zallabex.ZallaBex;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.net.packets.GestureFxPayload;
import com.zallabex.net.packets.GestureKind;
import com.zallabex.net.packets.GesturePayload;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Optional bridge to Pat Pat. When it is installed, pats on our entities are
 * forwarded to the server, and pats from other players are shown with Pat
 * Pat's own animation and sound; otherwise we show hearts.
 *
 * <b>Reflection here is a load boundary.</b> Everything is resolved by name,
 * so a missing or changed Pat Pat only turns this compat off: every failure
 * is caught, logged once, and the compat stays off for the session.
 */
public final class PatPatCompat {
    private static final String MANAGER = "net.lopymine.patpat.client.manager.PatPatClientManager";
    private static final String PLAYER_CONFIG = "net.lopymine.patpat.client.config.resourcepack.PlayerConfig";
    private static final String PAT_ENTITY = "net.lopymine.patpat.entity.PatEntity";
    private static final String SOUNDS = "net.lopymine.patpat.client.resourcepack.PatPatClientSoundManager";
    private static final String CONFIG = "net.lopymine.patpat.client.config.PatPatClientConfig";

    /**
     * Null until the first isLoaded() call, then fixed for the session.
     */
    private static Boolean loaded;
    /** after one failure the compat stays off for the session */
    private static boolean broken;

    private static Method pat, playerConfigOf, currentSession, playSound;
    private static Method configInstance, soundsConfig, soundsEnabled, soundsVolume;

    /** while we call Pat Pat's pat() ourselves, the resulting callback is ignored */
    private static boolean selfCall;

    private PatPatCompat() {}

    public static boolean isLoaded() {
        if (loaded == null) loaded = ModList.get().isLoaded("patpat");
        return loaded;
    }

    /**
     * A local pat through Pat Pat: if it hit one of our entities and came from
     * this client's own session, tell the server — at most once per entity
     * within 3 ticks.
     */
    public static void onLocalPat(LivingEntity entity, Object playerConfig) {
        // selfCall drops the callback caused by our own replay in showPat(). Only our entities are
        // forwarded.
        if (selfCall || broken || !(entity instanceof WhispersEntity)) return;
        try {
            resolve();
            Object session = currentSession.invoke(null);
            // Only pats whose config is this client's own session are sent. Pats replayed for
            // other players carry their own config.
            if (session == null || !session.equals(playerConfig)) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            long tick = mc.level.getGameTime();
            // Debounce per entity. With the last pat at tick 100, a pat at tick 102 is dropped and
            // one at tick 103 is sent. Only the last entity is remembered.
            if (entity.getId() == lastLocalPatId && tick - lastLocalPatTick < 3) return;
            lastLocalPatId = entity.getId();
            lastLocalPatTick = tick;
            PacketDistributor.sendToServer(new GesturePayload(GestureKind.PAT.ordinal(), entity.getId()));
        } catch (Throwable t) {
            broken = true;
            ZallaBex.LOGGER.warn("[Whispers][patpat] compat disabled after error: {}", t.toString());
        }
    }

    private static int lastLocalPatId = -1;
    private static long lastLocalPatTick = -1;

    /**
     * A pat announced by the server: shown with Pat Pat's own animation and
     * sound when possible, otherwise with our hearts.
     */
    public static void onFx(GestureFxPayload p) {
        // Only kind 0 is handled here. Other kinds return with no effect.
        if (p.kind() != 0) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Entity actor = level.getEntity(p.actorId());
        // Nothing at all is shown when the target is not loaded here.
        if (!(level.getEntity(p.targetId()) instanceof LivingEntity target)) return;
        // Hearts are the fallback whenever Pat Pat is absent or broken, the actor is not loaded,
        // or showPat() fails. showPat() is never called without Pat Pat.
        if (!isLoaded() || broken || actor == null || !showPat(target, actor)) {
            hearts(level, target);
        }
    }

    /** the actor's Pat Pat animation and sound on the target */
    private static boolean showPat(LivingEntity target, Entity actor) {
        try {
            resolve();
            // The actor's Pat Pat config is looked up by name and UUID.
            Object config = playerConfigOf.invoke(null, actor.getName().getString(), actor.getUUID());
            // the resulting callback must not send this pat back to the
            // server — it already came from there
            selfCall = true;
            Object patEntity;
            try {
                patEntity = pat.invoke(null, target, config);
            } finally {
                // Reset in finally so a throwing pat() cannot leave local pats ignored for good.
                selfCall = false;
            }
            if (patEntity == null) return false;
            Player local = Minecraft.getInstance().player;
            // Sound plays only with a local player and sounds enabled. The reflected signature
            // takes a double volume.
            if (local != null && soundsOn()) playSound.invoke(null, patEntity, local, (double) volume());
            return true;
        } catch (Throwable t) {
            broken = true;
            ZallaBex.LOGGER.warn("[Whispers][patpat] compat disabled after error: {}", t.toString());
            return false;
        }
    }

    /**
     * Config read failures default to sounds on and do not mark the compat broken; a null result
     * unboxes into an exception and also reads as on.
     */
    private static boolean soundsOn() {
        try {
            Object cfg = soundsConfig.invoke(configInstance.invoke(null));
            return (Boolean) soundsEnabled.invoke(cfg);
        } catch (Throwable t) { return true; }
    }

    private static float volume() {
        try {
            Object cfg = soundsConfig.invoke(configInstance.invoke(null));
            return (Float) soundsVolume.invoke(cfg);
        } catch (Throwable t) { return 1f; }
    }

    /** our own fallback: two heart particles above the target */
    private static void hearts(ClientLevel level, LivingEntity target) {
        // 0.3 above the top of the bounding box, with random horizontal offsets within ±0.25 and a
        // slight upward drift of 0.04.
        double y = target.getY() + target.getBbHeight() + 0.3;
        for (int i = 0; i < 2; i++) {
            double dx = (level.random.nextDouble() - 0.5) * 0.5;
            double dz = (level.random.nextDouble() - 0.5) * 0.5;
            level.addParticle(ParticleTypes.HEART, target.getX() + dx, y, target.getZ() + dz, 0, 0.04, 0);
        }
    }

    private static void resolve() throws ReflectiveOperationException {
        // pat is assigned before the other methods, so a partial resolve looks complete. Every
        // caller sets broken on failure, so it is never reached again.
        if (pat != null) return;
        // Uses this class's loader and initializes the classes on lookup.
        ClassLoader cl = PatPatCompat.class.getClassLoader();
        Class<?> manager = Class.forName(MANAGER, true, cl);
        Class<?> playerConfig = Class.forName(PLAYER_CONFIG, true, cl);
        Class<?> patEntity = Class.forName(PAT_ENTITY, true, cl);
        Class<?> sounds = Class.forName(SOUNDS, true, cl);
        Class<?> config = Class.forName(CONFIG, true, cl);

        pat = manager.getMethod("pat", LivingEntity.class, playerConfig);
        playerConfigOf = playerConfig.getMethod("of", String.class, UUID.class);
        currentSession = playerConfig.getMethod("currentSession");
        playSound = sounds.getMethod("playSound", patEntity, Player.class, double.class);
        configInstance = config.getMethod("getInstance");
        soundsConfig = config.getMethod("getSoundsConfig");
        // The sounds config class is taken from the return type, so its name is not needed.
        Class<?> soundsCfg = soundsConfig.getReturnType();
        soundsEnabled = soundsCfg.getMethod("isSoundsEnabled");
        soundsVolume = soundsCfg.getMethod("getSoundsVolume");
    }
}
