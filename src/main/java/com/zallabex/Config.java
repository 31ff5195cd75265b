package com.zallabex;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

// An example config class. This is not required, but it's a good idea to have one to keep your config organized.
// Demonstrates how to use Neo's config APIs
// This is the shared mod config spec. Values here should be loaded on both the client and the dedicated server.
// If you need to load configuration values on the server, please do so during the ServerStartingEvent.
public class Config {
    /**
     * Every value below is added to this one builder in declaration order. New values must be
     * declared above SPEC, because static fields initialize top to bottom and SPEC is built from
     * whatever the builder holds at that point.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Defaults to true, so a fresh config makes commonSetup log the dirt block's registry key.
     */
    public static final ModConfigSpec.BooleanValue LOG_DIRT_BLOCK = BUILDER
            .comment("Whether to log the dirt block on common setup")
            .define("logDirtBlock", true);

    /**
     * The only bounds are 0 and Integer.MAX_VALUE, so any non-negative int is accepted.
     */
    public static final ModConfigSpec.IntValue MAGIC_NUMBER = BUILDER
            .comment("A magic number")
            .defineInRange("magicNumber", 42, 0, Integer.MAX_VALUE);

    /**
     * commonSetup prints this text with the number directly after it and no separator. The
     * trailing space in the default is what keeps them apart.
     */
    public static final ModConfigSpec.ConfigValue<String> MAGIC_NUMBER_INTRODUCTION = BUILDER
            .comment("What you want the introduction message to be for the magic number")
            .define("magicNumberIntroduction", "The magic number is... ");

    // a list of strings that are treated as resource locations for items
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ITEM_STRINGS = BUILDER
            .comment("A list of items to log on common setup.")
            .defineListAllowEmpty("items", List.of("minecraft:iron_ingot"), () -> "", Config::validateItemName);

    // TTS playback volume. 0.0 = mute, 1.0 = unchanged (default).
    public static final ModConfigSpec.DoubleValue TTS_VOLUME = BUILDER
            .comment("TTS playback volume (0.0 = mute, 1.0 = full).")
            .defineInRange("ttsVolume", 1.0, 0.0, 1.0);

    // Windows only: keep the OS IME out of the way while you play.
    // It comes back when a text field opens.
    public static final ModConfigSpec.BooleanValue IME_GUARD = BUILDER
            .comment("Keep the IME out of the way while you play; it comes back when a text field opens. Windows only.")
            .define("imeGuard", true);

    // Proactive prattle: the companion may start conversations on her own from context signals
    // (biome, day/night, low HP).
    public static final ModConfigSpec.BooleanValue PROACTIVE_DIALOG_ENABLED = BUILDER
            .comment("Whether the companion may start conversations on her own (biome, day/night, low HP).")
            .define("proactiveDialogEnabled", true);

    /**
     * The minimum of 1 keeps the cooldown from ever being zero. The maximum of 3600 is one hour.
     */
    public static final ModConfigSpec.IntValue PROACTIVE_COOLDOWN_SECONDS = BUILDER
            .comment("Seconds the companion stays silent after any non-emergency proactive line. "
                    + "Low-HP emergencies bypass this.")
            .defineInRange("proactiveCooldownSeconds", 120, 1, 3600);

    // Overall talkativeness, 1..5 (3 = default). Scales the base spacing between proactive
    // lines from 4x at level 1 down to 0.25x at level 5.
    public static final ModConfigSpec.IntValue CHATTINESS_LEVEL = BUILDER
            .comment("How talkative the companion is on her own initiative. 1 = reserved, "
                    + "3 = default, 5 = chatty.")
            .defineInRange("chattinessLevel", 3, 1, 5);

    /** Multiplier applied to the base proactive cooldown for a chattiness level 1..5.
     *  Reads no config; {@link #chattinessCooldownFactor()} feeds it the live config value.
     *  Level 3 = 1.0. */
    public static double chattinessCooldownFactor(int level) {
        // Each level halves the previous factor. With the default 120 s cooldown this gives 480 s
        // at level 1, 240 s at 2, 120 s at 3, 60 s at 4 and 30 s at 5.
        return switch (level) {
            case 1 -> 4.0;
            case 2 -> 2.0;
            case 4 -> 0.5;
            case 5 -> 0.25;
            default -> 1.0; // 3 (and any out-of-range fallback)
        };
    }

    /** Current chattiness cooldown multiplier, from {@link #CHATTINESS_LEVEL}. */
    public static double chattinessCooldownFactor() {
        // Reads the config value on every call, so nothing is cached on this side.
        return chattinessCooldownFactor(CHATTINESS_LEVEL.get());
    }

    // Combat reflex: when a hostile mob attacks the player, the companion automatically
    // engages it. Bypasses LLM.
    public static final ModConfigSpec.BooleanValue COMBAT_REFLEX_ENABLED = BUILDER
            .comment("Whether the companion auto-engages when a hostile mob attacks the player. "
                    + "Bypasses LLM.")
            .define("combatReflexEnabled", true);

    // Low-HP reflex: when the player is about to drop into critical HP, the companion throws
    // a healing potion at them. Bypasses LLM.
    public static final ModConfigSpec.BooleanValue HEAL_REFLEX_ENABLED = BUILDER
            .comment("Whether the companion auto-throws a healing potion when the player is "
                    + "about to drop into critical HP. Bypasses LLM.")
            .define("healReflexEnabled", true);

    // Hunger reflex: when the player's hunger drops to critical, the companion tosses them
    // food. Bypasses LLM.
    public static final ModConfigSpec.BooleanValue HUNGER_REFLEX_ENABLED = BUILDER
            .comment("Whether the companion auto-tosses food when the player's hunger drops to "
                    + "critical. Bypasses LLM.")
            .define("hungerReflexEnabled", true);

    // Behavior mirror: after the player sustains the same activity (mining, chopping,
    // picking up) for 20s, the companion joins in. Bypasses LLM.
    public static final ModConfigSpec.BooleanValue BEHAVIOR_MIRROR_ENABLED = BUILDER
            .comment("Whether the companion mirrors the player's sustained activity (mining, "
                    + "chopping, picking up) after 20s. Bypasses LLM.")
            .define("behaviorMirrorEnabled", true);

    // Flower gift: the companion occasionally picks a nearby flower and gives it to the player.
    public static final ModConfigSpec.BooleanValue FLOWER_GIFT_ENABLED = BUILDER
            .comment("Whether the companion occasionally picks a nearby flower and gives it "
                    + "to the player.")
            .define("flowerGiftEnabled", true);

    // Jukebox reaction: the companion reacts when a nearby jukebox starts playing music.
    public static final ModConfigSpec.BooleanValue JUKEBOX_REACTION_ENABLED = BUILDER
            .comment("Whether the companion reacts when a nearby jukebox starts playing music.")
            .define("jukeboxReactionEnabled", true);

    // Master on/off for the expressive firework action.
    public static final ModConfigSpec.BooleanValue FIREWORK_ENABLED = BUILDER
            .comment("Whether the companion can launch fireworks as an expressive action.")
            .define("fireworkEnabled", true);

    // Pixel-art pattern builder gate.
    public static final ModConfigSpec.BooleanValue BUILD_PATTERN_ENABLED = BUILDER
            .comment("Whether the companion can build pixel art patterns as an expressive action.")
            .define("buildPatternEnabled", true);

    // Structure builder gate.
    public static final ModConfigSpec.BooleanValue BUILD_STRUCTURE_ENABLED = BUILDER
            .comment("Whether the companion can build structures from blueprints.")
            .define("buildStructureEnabled", true);

    // Refuses builds whose footprint covers a container with items, a bed, a hive with bees,
    // or anything else that cannot be put back. Clearing a site is a plain delete with no
    // drops, so without this a mis-aimed blueprint erases whatever was there.
    public static final ModConfigSpec.BooleanValue BUILD_SITE_GUARD = BUILDER
            .comment("Refuse to build when the footprint covers containers with items in them,",
                     "beds, hives with bees, or anything else that cannot be put back.",
                     "Clearing a site is a plain delete with no drops, so turning this off",
                     "means a mis-aimed blueprint erases those for good.")
            .define("buildSiteGuard", true);

    // A build needs a yes before it starts. This is how long the prompt waits: no answer
    // means no. 12s by default, clamped to 3..60.
    public static final ModConfigSpec.IntValue BUILD_CONFIRM_TIMEOUT_SECONDS = BUILDER
            .comment("How long the build confirmation prompt waits for an answer.",
                     "No answer cancels the build — silence is never taken as consent.")
            .defineInRange("buildConfirmTimeoutSeconds", 12, 3, 60);

    // Whether other players' gesture requests (hug / hold hands / kiss / carry) pop up.
    // Turning this off answers every request with a no and never shows the pop-up.
    public static final ModConfigSpec.BooleanValue GESTURE_INVITES = BUILDER
            .comment("Whether other players' gesture requests (hug, hold hands, kiss, carry) pop up for you.",
                     "Off answers every request with a no without showing it.")
            .define("gestureInvites", true);

    /** Sets the gesture pop-up preference and saves it to the config file. */
    public static void setGestureInvites(boolean on) {
        // The set must come before the save, or the save writes the old value to the file.
        GESTURE_INVITES.set(on);
        // Without this the change lasts only in memory and is lost on restart.
        GESTURE_INVITES.save();
    }

    /**
     * Package-private because only the mod constructor needs it, where it is registered as the
     * COMMON config.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Runs on each list entry. Anything that is not a String is rejected, as is any string that is
     * not a key already in the item registry.
     */
    private static boolean validateItemName(final Object obj) {
        // ResourceLocation.parse puts a bare name such as "iron_ingot" under the minecraft
        // namespace.
        return obj instanceof String itemName && BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(itemName));
    }
}
