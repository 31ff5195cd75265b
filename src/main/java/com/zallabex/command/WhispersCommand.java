/*
 * Registers the companion's chat commands under two roots and turns each command into calls on the
 * presence, ops, ledger, music, brain and build helpers. Most handlers take the calling player and
 * resolve the live companion through mine() or musicTarget(). Each helper sends its own failure
 * message and returns null, so the handler only has to return 0. Commands that reach the remote
 * brain (goal, music latest) answer at once and finish later. Their callbacks hop back onto the
 * server thread with server.execute before they touch players or entities. The fake party verbs
 * share one registry through Brain: fakeId derives an owner id from a friend name, and addFake,
 * isFake, fakeOwners and removeFake keep track of who is present.
 */
package com.zallabex.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.AimSnapshot;
import com.zallabex.ai.PendingAction;
import com.zallabex.ai.triggers.MusicMomentTrigger;
import com.zallabex.ai.triggers.ProactiveTrigger;
import com.zallabex.building.BlueprintLibrary;
import com.zallabex.building.BuildGuard;
import com.zallabex.building.BuildUndoSnapshot;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionLedger;
import com.zallabex.companion.CompanionOps;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.music.CompanionMusic;
import com.zallabex.music.Ensemble;
import com.zallabex.music.Improv;
import com.zallabex.music.MusicRequest;
import com.zallabex.music.SongDtos;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;
import com.zallabex.net.TableTalk;
import com.zallabex.perception.EnvironmentSampler;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * /whispers (also /koa) — her presence in the world, and her body's controls.
 *
 * <p>{@code summon} brings her to your side. {@code quiet} toggles whether she speaks on her own.
 * {@code chatty N} sets how talkative she is (1 = reserved, 5 = talkative). {@code stay} parks her.
 * {@code despawn} lets her go.
 */
public final class WhispersCommand {

  /** Debug verb timeout for one-shot actions: 15 s at 20 TPS. */
  private static final int DEBUG_ACTION_TIMEOUT_TICKS = 300;

  /** Debug verb timeout for long-running actions: 5 min at 20 TPS. */
  private static final int DEBUG_LONG_ACTION_TIMEOUT_TICKS = 6000;

  private WhispersCommand() {}

  /**
   * Called once with the server's dispatcher. Each root gets a fresh tree, so a change made inside
   * buildTree reaches /whispers and /koa alike.
   */
  public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    // The same tree under two roots; each root gets its own builder.
    dispatcher.register(buildTree("whispers"));
    // The second root is a full copy of the tree, not a redirect, so both roots parse arguments
    // and run handlers in the same way.
    dispatcher.register(buildTree("koa"));
  }

  /**
   * Builds the whole literal tree for one root name. Argument types do the first round of checks:
   * chatty only accepts 1 to 5 and task grant only accepts 1 or more, so the handlers never see
   * values outside those ranges. Each greedyString argument takes the rest of the line and must be
   * the last node on its branch. That is why debug action has one executes without a param and a
   * second one with it.
   */
  private static LiteralArgumentBuilder<CommandSourceStack> buildTree(String root) {
    return Commands.literal(root)
        .then(Commands.literal("summon").executes(WhispersCommand::runSummon))
        .then(Commands.literal("despawn").executes(WhispersCommand::runDespawn))
        .then(Commands.literal("quiet").executes(WhispersCommand::runQuiet))
        .then(
            Commands.literal("chatty")
                .executes(WhispersCommand::runChattyQuery)
                .then(
                    Commands.argument("level", IntegerArgumentType.integer(1, 5))
                        .executes(WhispersCommand::runChattySet)))
        .then(Commands.literal("stay").executes(WhispersCommand::runStay))
        .then(
            Commands.literal("say")
                .then(
                    Commands.argument("message", StringArgumentType.greedyString())
                        .executes(WhispersCommand::runSay)))
        .then(Commands.literal("strong").executes(WhispersCommand::runStrong))
        .then(Commands.literal("weak").executes(WhispersCommand::runWeak))
        .then(
            Commands.literal("debug")
                .then(
                    Commands.literal("action")
                        .then(
                            Commands.argument("verb", StringArgumentType.word())
                                .executes(ctx -> runDebugAction(ctx, null))
                                .then(
                                    Commands.argument("param", StringArgumentType.greedyString())
                                        .executes(
                                            ctx ->
                                                runDebugAction(
                                                    ctx,
                                                    StringArgumentType.getString(ctx, "param"))))))
                .then(Commands.literal("clear").executes(WhispersCommand::runDebugClear))
                .then(Commands.literal("lull").executes(WhispersCommand::runDebugLull))
                .then(Commands.literal("bridge").executes(WhispersCommand::runDebugBridge)))
        // Her self-chosen intents: what she is chasing, and a status line.
        .then(
            Commands.literal("goal")
                .executes(WhispersCommand::runGoalStatus)
                .then(Commands.literal("now").executes(WhispersCommand::runGoalNow)))
        // Commissions: status, granting progress, ending an expedition wait.
        .then(
            Commands.literal("task")
                .then(Commands.literal("status").executes(WhispersCommand::runTaskStatus))
                .then(
                    Commands.literal("grant")
                        .then(
                            Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(WhispersCommand::runTaskGrant)))
                .then(Commands.literal("return").executes(WhispersCommand::runTaskReturn)))
        // Music, played through Immersive Melodies.
        .then(
            Commands.literal("music")
                .then(Commands.literal("test").executes(WhispersCommand::runMusicTest))
                .then(Commands.literal("latest").executes(WhispersCommand::runMusicLatest))
                .then(Commands.literal("stop").executes(WhispersCommand::runMusicStop))
                .then(Commands.literal("moment").executes(WhispersCommand::runMusicMoment))
                .then(Commands.literal("along").executes(WhispersCommand::runMusicAlong))
                .then(Commands.literal("answer").executes(WhispersCommand::runMusicAnswer)))
        // Fake party members for testing: "fake" adds one with a companion; "says" makes a fake
        // friend speak; "leaves" sends them away with the companion put away.
        .then(
            Commands.literal("party")
                .then(
                    Commands.literal("fake")
                        .then(
                            Commands.argument("names", StringArgumentType.greedyString())
                                .executes(WhispersCommand::runPartyFake)))
                .then(
                    Commands.literal("says")
                        .then(
                            Commands.argument("words", StringArgumentType.greedyString())
                                .executes(WhispersCommand::runPartySays)))
                .then(
                    Commands.literal("leaves")
                        .executes(ctx -> runPartyLeaves(ctx, null, false))
                        .then(
                            Commands.argument("friend", StringArgumentType.greedyString())
                                .executes(
                                    ctx ->
                                        runPartyLeaves(
                                            ctx,
                                            StringArgumentType.getString(ctx, "friend"),
                                            false))))
                // Like "leaves", but the companion's ledger data is dropped too.
                .then(
                    Commands.literal("remove")
                        .executes(ctx -> runPartyLeaves(ctx, null, true))
                        .then(
                            Commands.argument("friend", StringArgumentType.greedyString())
                                .executes(
                                    ctx ->
                                        runPartyLeaves(
                                            ctx,
                                            StringArgumentType.getString(ctx, "friend"),
                                            true)))))
        // Build tools: build mode, undo, guard check, blueprint reload.
        .then(
            Commands.literal("buildmode")
                .executes(WhispersCommand::runBuildModeQuery)
                .then(
                    Commands.argument("mode", StringArgumentType.word())
                        .executes(WhispersCommand::runBuildModeSet)))
        .then(Commands.literal("undo_build").executes(WhispersCommand::runUndoBuild))
        .then(Commands.literal("guard").executes(WhispersCommand::runGuard))
        .then(Commands.literal("reload_blueprints").executes(WhispersCommand::runReloadBlueprints));
  }

  /**
   * Shared lookup for handlers that need the caller's live companion. It returns null in two cases
   * and sends a failure message in both: the source is not a player (such as the console or a
   * command block), or the player has no companion present.
   */
  @Nullable
  private static WhispersEntity mine(CommandSourceStack src) {
    if (!(src.getEntity() instanceof ServerPlayer player)) {
      src.sendFailure(Component.literal("Run this as a player."));
      return null;
    }
    // Only a companion that is present counts. If she is away on a virtual expedition, this is
    // null and the caller is told to summon her.
    WhispersEntity target = CompanionPresence.of(player);
    if (target == null) {
      src.sendFailure(Component.literal("She is not here. Try /whispers summon first."));
    }
    return target;
  }

  /**
   * Debug hook that sets a PendingAction directly, skipping the brain. The verb is upper-cased
   * before the enum lookup, so "mine", "Mine" and "MINE" all resolve to ActionVerb.MINE. The
   * optional param is passed through as it is and printed after a colon in the summary.
   */
  private static int runDebugAction(CommandContext<CommandSourceStack> ctx, @Nullable String param) {
    CommandSourceStack src = ctx.getSource();
    String verbStr = StringArgumentType.getString(ctx, "verb").toUpperCase();
    ActionVerb verb;
    try {
      // valueOf throws IllegalArgumentException for any name the enum lacks. That is caught here
      // and turned into a failure with result 0, instead of a command error.
      verb = ActionVerb.valueOf(verbStr);
    } catch (IllegalArgumentException e) {
      src.sendFailure(
          Component.literal("Unknown verb: " + verbStr.toLowerCase() + ". Try mine, defend, pickup, handover."));
      return 0;
    }

    // The verb is checked before the companion lookup, so a bad verb is reported even when she is
    // not present.
    WhispersEntity target = mine(src);
    if (target == null) return 0;

    // LEAD_HOME first tries to carry the player home; only if that fails does it become a pending action.
    if (verb == ActionVerb.LEAD_HOME && target.tryCarryHome()) {
      src.sendSuccess(() -> Component.literal("[debug] carry → fly home"), false);
      return 1;
    }

    // Timing uses her own level's game time, because the action is stored on her.
    long now = target.level().getGameTime();
    // Example: MINE gets 6000 ticks and PICKUP gets 300. Only the verbs listed in isLongRunning
    // get the long window.
    int timeout = isLongRunning(verb) ? DEBUG_LONG_ACTION_TIMEOUT_TICKS : DEBUG_ACTION_TIMEOUT_TICKS;
    PendingAction action = PendingAction.of(verb, param, now, timeout);
    // Replaces any pending action she already had. This handler does not check whether the old one
    // is still running, unlike debug lull.
    target.setPendingAction(action);

    String summary = "[debug] pendingAction = " + verb.name().toLowerCase() + (param != null ? ":" + param : "");
    src.sendSuccess(() -> Component.literal(summary), false);
    return 1;
  }

  /** {@code /whispers debug bridge}: run the bridge self-test and show each line it reports. */
  private static int runDebugBridge(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    // getPlayerOrException throws a CommandSyntaxException for a non-player source, and Brigadier
    // reports that as a command error.
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // Each line the self-test reports goes to the player as a gray system message. Whether that
    // happens now or later depends on Brain.selfTest.
    Brain.selfTest(
        player,
        line ->
            player.sendSystemMessage(Component.literal("[bridge] " + line).withStyle(ChatFormatting.GRAY)));
    return 1;
  }

  /** {@code /whispers debug lull}: fire a passive-observation proactive chain immediately. */
  private static int runDebugLull(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    // Forces the quiet-moment path that would otherwise wait for a lull.
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    // While she is away on a commission, her away line stands in for the quiet moment.
    if (WorldEventListener.fireAwayChatNow(player)) {
      src.sendSuccess(
          () -> Component.literal("[debug] She is away on a commission: sent her away line."), false);
      return 1;
    }
    WhispersEntity target = mine(src);
    if (target == null) return 0;

    PendingAction pending = target.getPendingAction();
    // A pending action only blocks the lull while the current game time is still before its
    // expiresAt. Once that tick is reached, the stale action is ignored and the moment fires.
    if (pending != null && target.level().getGameTime() < pending.expiresAt()) {
      src.sendFailure(
          Component.literal("[debug] She is busy (" + pending.verb().name().toLowerCase()
              + "), no quiet moment sent."));
      return 0;
    }

    // The trigger name "passive_observation" picks the proactive chain. The two nulls and false
    // leave the Fire's other fields empty.
    WorldEventListener.fireNow(
        player,
        target,
        new ProactiveTrigger.Fire("passive_observation", null, null, false));
    src.sendSuccess(() -> Component.literal("[debug] Sent a quiet moment."), false);
    return 1;
  }

  /**
   * {@code /whispers goal}: her chosen intents, the step she is on, and the last line of her log,
   * plus why she would not take her own time right now.
   */
  private static int runGoalStatus(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    // Prints a local status line at once, then asks the brain for the goal list. The goal lines
    // arrive later as separate messages.
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    MinecraftServer server = src.getServer();

    String why;
    // Uses CompanionPresence directly rather than mine(), so an absent companion is still reported
    // as a success line and the remote fetch still runs.
    WhispersEntity target = CompanionPresence.of(player);
    if (target == null) {
      why = "She is not here.";
      src.sendSuccess(() -> Component.literal("[goal] " + why), false);
    } else {
      // whyNoOwnTime returns null when nothing blocks a free moment. Otherwise it returns a reason
      // phrase, which is placed inside a sentence here.
      String reason = WorldEventListener.whyNoOwnTime(player, target);
      why = reason == null ? "A free moment is due." : "No free moment yet: " + reason + ".";
      src.sendSuccess(() -> Component.literal("[goal] " + why), false);
    }

    // Her goal list comes from the KOA server; answers are handled back on the server thread.
    Brain.getJson(player.getUUID(), "/api/goals", Models.GoalsView.class,
        view -> server.execute(() -> printGoals(player, view)),
        err -> server.execute(() -> player.sendSystemMessage(
            Component.literal("[goal] Could not read her goals: " + err.getMessage())
                .withStyle(ChatFormatting.RED))));
    // Returns 1 right away. A failed fetch shows up only as the red message from the error
    // callback, never as a failed command.
    return 1;
  }

  /**
   * Runs on the server thread. It handles a null view, a null or empty goal list, and a null done
   * list without failing.
   */
  private static void printGoals(ServerPlayer player, @Nullable Models.GoalsView view) {
    // An older KOA server sends no done list: it does not know about free moments. Name the cause.
    if (view != null && view.done == null) {
      player.sendSystemMessage(
          Component.literal(
              "[goal] The KOA server running now is an older build and does not know about free"
                  + " moments. Restart it from the launcher.")
              .withStyle(ChatFormatting.RED));
    }
    // Each goal becomes one line. Example: state "active", intent "gather wood", step action
    // "mine" and log ["found oak", "cut 3 logs"] give "[goal] on it: gather wood | doing mine |
    // last: cut 3 logs".
    if (view != null && view.goals != null && !view.goals.isEmpty()) {
      for (Models.GoalView g : view.goals) {
        StringBuilder line = new StringBuilder("[goal] ");
        // Any state other than exactly "active", including null, is shown as "open".
        line.append("active".equals(g.state) ? "on it: " : "open: ").append(g.intent);
        if (g.step != null && g.step.action != null) {
          line.append(" | doing ").append(g.step.action);
        }
        if (g.log != null && !g.log.isEmpty()) {
          // Only the newest log entry, the last in the list, is shown.
          line.append(" | last: ").append(g.log.get(g.log.size() - 1));
        }
        player.sendSystemMessage(Component.literal(line.toString()));
      }
    } else {
      // This branch also covers a null view, so an empty answer from the brain reads as an empty
      // list.
      player.sendSystemMessage(Component.literal("[goal] Nothing on her list."));
    }
    if (view != null && view.done != null && !view.done.isEmpty()) {
      // Only the count of finished goals is shown, not their contents.
      player.sendSystemMessage(Component.literal("[goal] Done lately: " + view.done.size()));
    }
  }

  /** {@code /whispers goal now}: spend a free moment immediately. */
  private static int runGoalNow(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    // Like goal status, this skips mine() so it can send its own "[goal]" prefixed failure.
    WhispersEntity target = CompanionPresence.of(player);
    if (target == null) {
      src.sendFailure(Component.literal("[goal] She is not here."));
      return 0;
    }
    // fireOwnTimeNow fires the moment itself. A non-null result is the reason it refused, and it
    // is shown as the failure.
    String refusal = WorldEventListener.fireOwnTimeNow(player, target);
    if (refusal != null) {
      src.sendFailure(Component.literal("[goal] No free moment sent: " + refusal + "."));
      return 0;
    }
    src.sendSuccess(() -> Component.literal("[goal] Sent a free moment."), false);
    return 1;
  }

  /**
   * Chooses the timeout window for debug actions. Verbs listed here get
   * DEBUG_LONG_ACTION_TIMEOUT_TICKS and every other verb gets the short one.
   */
  private static boolean isLongRunning(ActionVerb verb) {
    return verb == ActionVerb.MINE
        || verb == ActionVerb.FISH
        || verb == ActionVerb.LEAD_HOME
        || verb == ActionVerb.SLEEP
        || verb == ActionVerb.CRAFT
        || verb == ActionVerb.COOK
        || verb == ActionVerb.CARRY
        || verb == ActionVerb.HOLD_HAND
        || verb == ActionVerb.BUILD;
  }

  /**
   * Gates every music verb on the Immersive Melodies bridge and names the mod when it is missing:
   * the music commands do nothing without it.
   */
  @Nullable
  private static WhispersEntity musicTarget(CommandSourceStack src) {
    // Checked before mine(), so a missing mod is reported even when the companion is also absent.
    if (!MelodiesCompat.isAvailable()) {
      src.sendFailure(Component.literal("[music] Immersive Melodies is not installed, or this version is not supported."));
      return null;
    }
    // With the mod present, this falls through to the ordinary presence check and its messages.
    return mine(src);
  }

  /** {@code /whispers music test}: plays the built-in test tune. */
  private static int runMusicTest(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    WhispersEntity target = musicTarget(src);
    if (target == null) return 0;
    // A null request means the tune could not be built, and nothing is queued.
    MusicRequest req = CompanionMusic.testTune();
    if (req == null) {
      src.sendFailure(Component.literal("[music] The melodies mod refused the test tune, see the log."));
      return 0;
    }
    CompanionMusic.request(target, req);
    // The length is cut to whole seconds by integer division. Example: 7500 ms shows as 7s.
    int secs = req.lengthMs() / 1000;
    // hasInstrument only chooses the wording. The request is queued the same way whether or not
    // she carries an instrument.
    boolean own = CompanionMusic.hasInstrument(target);
    src.sendSuccess(
        () ->
            Component.literal(
                own
                    ? "[music] Playing the test tune (" + secs + "s)."
                    : "[music] No instrument in her bag, she borrows a lute for the test (" + secs + "s)."),
        false);
    return 1;
  }

  /** {@code /whispers music latest}: fetches KOA's newest composed song and plays it. */
  private static int runMusicLatest(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    // Makes two remote calls in a row: the song list first, then the details of its first entry.
    // The handler returns 1 before either call answers.
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    // Only the mod and presence gate is checked here. The companion is looked up again when the
    // song arrives, because she may have gone by then.
    if (musicTarget(src) == null) return 0;
    MinecraftServer server = src.getServer();

    // The bridge answers off the server thread: hop back before touching her.
    Consumer<String> tell =
        msg -> server.execute(() -> player.sendSystemMessage(Component.literal(msg)));
    // One failure handler serves both requests, so an error in either call gives the same message.
    Consumer<Throwable> fail =
        err -> tell.accept("[music] Could not get the song from the KOA server: " + err.getMessage());

    Brain.getJson(
        player.getUUID(),
        "/api/songs",
        SongDtos.SongList.class,
        list -> {
          // A null body, a missing list or an empty list all end here, and the second request is
          // never made.
          if (list == null || list.songs == null || list.songs.isEmpty()) {
            tell.accept("[music] No songs yet. Write one first (scripts/music-compose-try.js).");
            return;
          }
          // The first entry in the list is the one played. Its id is URL-encoded so that spaces or
          // slashes stay within one path segment of the detail URL.
          String id = URLEncoder.encode(list.songs.get(0).id, StandardCharsets.UTF_8);
          Brain.getJson(
              player.getUUID(),
              "/api/songs/" + id,
              SongDtos.Detail.class,
              detail ->
                  server.execute(
                      () -> {
                        // This runs later on the server thread, so the presence is looked up again
                        // instead of reusing an entity from before the fetch.
                        WhispersEntity target = CompanionPresence.of(player);
                        if (target == null) {
                          player.sendSystemMessage(Component.literal("[music] She left before the song arrived."));
                          return;
                        }
                        // A null detail is passed as a null song, so registerSong decides the
                        // result and a null request is reported as a load failure.
                        MusicRequest req =
                            CompanionMusic.registerSong(player, detail == null ? null : detail.song, true);
                        if (req == null) {
                          player.sendSystemMessage(Component.literal("[music] That song could not be loaded, see the log."));
                          return;
                        }
                        CompanionMusic.request(target, req);
                        player.sendSystemMessage(
                            Component.literal("[music] Playing \"" + req.title() + "\" (" + req.lengthMs() / 1000 + "s)."));
                      }),
              fail);
        },
        fail);
    return 1;
  }

  /**
   * Not gated by musicTarget: stop works even without the mod or a player source, and always
   * succeeds with one of two messages.
   */
  private static int runMusicStop(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    WhispersEntity target = src.getEntity() instanceof ServerPlayer p ? CompanionPresence.of(p) : null;
    // Short-circuits, so stop is called only when a companion is present. A false result from stop
    // also reads as "not playing".
    boolean stopped = target != null && CompanionMusic.stop(target);
    src.sendSuccess(
        () ->
            Component.literal(stopped ? "[music] Stopped." : "[music] She is not playing."),
        false);
    return 1;
  }

  /**
   * {@code /whispers music moment}: fires a {@code music_moment} proactive trigger with the scene
   * around her right now.
   */
  private static int runMusicMoment(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    WhispersEntity target = musicTarget(src);
    if (target == null) return 0;

    // The environment is sampled from the player's level around both of them, and the scene text
    // is built from that snapshot.
    Models.Environment env = EnvironmentSampler.sample(player.level(), player, target);
    String scene = MusicMomentTrigger.sceneNow(player, target, env);
    // The third value, "play_music", is passed with the trigger. The sent scene is echoed back so
    // the tester can see what the brain received.
    WorldEventListener.fireNow(
        player, target, new ProactiveTrigger.Fire("music_moment", scene, "play_music", false));
    src.sendSuccess(() -> Component.literal("[music] Sent a music moment: " + scene), false);
    return 1;
  }

  /**
   * {@code /whispers music along}: she plays along with you, or joins in once you start playing.
   */
  private static int runMusicAlong(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    WhispersEntity target = musicTarget(src);
    if (target == null) return 0;
    // Read before requestAlong and used only to choose the message. The request is made the same
    // way in both cases.
    boolean playing = MelodiesCompat.playingState(player) != null;
    Ensemble.requestAlong(target, player, null);
    src.sendSuccess(
        () ->
            Component.literal(
                playing
                    ? "[music] Playing along with you."
                    : "[music] Start playing within a minute and she joins in."),
        false);
    return 1;
  }

  /**
   * A short sample phrase (C D E G, E D C), four numbers per note, for the debug answer command.
   */
  private static final int[] SAMPLE_PHRASE = {
      60, 100, 0, 400, 62, 100, 500, 400, 64, 100, 1000, 400, 67, 100, 1500, 900,
      64, 100, 2500, 400, 62, 100, 3000, 400, 60, 100, 3500, 1200
  };

  /**
   * {@code /whispers music answer}: hand her the sample phrase to answer, without needing a real
   * Melodies capture.
   */
  private static int runMusicAnswer(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    if (musicTarget(src) == null) return 0;
    // Passes the sample phrase as if the player had played it, so the answer path can be tested
    // without recording real notes.
    Improv.heard(player, SAMPLE_PHRASE, true);
    src.sendSuccess(
        () -> Component.literal("[music] Sent a short phrase (C D E G, E D C) for her to answer."),
        false);
    return 1;
  }

  private static int runDebugClear(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    WhispersEntity target = mine(src);
    if (target == null) return 0;

    // Clearing sets null outright, without checking whether an action was pending. Running it
    // twice still reports success.
    target.setPendingAction(null);
    src.sendSuccess(() -> Component.literal("[debug] pendingAction cleared"), false);
    return 1;
  }

  /**
   * Say something to her as text. Everyone else on the server sees it as ordinary chat too.
   */
  private static int runSay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    MinecraftServer server = src.getServer();
    // Leading and trailing spaces are trimmed before the empty check and before the text is sent
    // anywhere.
    String message = StringArgumentType.getString(ctx, "message").trim();
    if (message.isEmpty()) {
      src.sendFailure(Component.literal("Say what?"));
      return 0;
    }

    // Echo to the speaker, and show it to the other players as chat attributed to the speaker.
    player.sendSystemMessage(Component.literal("You: " + message).withStyle(ChatFormatting.GRAY));
    // chat.type.text is the vanilla chat format, so other players see the line like normal chat
    // from the speaker. The speaker is skipped in the loop because they already got the gray echo.
    Component line =
        Component.translatable(
            "chat.type.text", player.getDisplayName(), Component.literal(message));
    for (ServerPlayer other : server.getPlayerList().getPlayers()) {
      if (other != player) other.sendSystemMessage(line);
    }

    // Stays empty when the brain is down, so only a live brain is sent aim data.
    String pointingAt = "";
    // With no brain reachable, the words are still sent to TableTalk below. Only the hint about
    // why she is silent depends on this branch.
    if (!Brain.koaAlive(player)) {
      // No brain to answer: when the player is alone, tell them why she stays silent.
      int others = server.getPlayerList().getPlayerCount() - 1;
      // The hint is shown only when no other real player is online and no fake friends are
      // present. Example: host alone with one fake present gives no hint.
      if (others <= 0 && Brain.fakeOwners().isEmpty()) CompanionPresence.tellWhyNot(player);
    } else {
      // Bring her out if she is neither here nor away on an expedition.
      CompanionData data = CompanionData.of(server, player.getUUID());
      // Ensures presence only when she is missing and not on a virtual expedition, so talking
      // never calls her back from a commission.
      if (CompanionPresence.of(player) == null && !data.isOnVirtualExpedition()) CompanionPresence.ensurePresentFor(player);
      // The block the player is looking at goes along with the words.
      pointingAt = aim(player);
    }

    // Always called, whether or not the brain is alive. The account name, not the display name,
    // goes with the words.
    TableTalk.person(player.getUUID(), player.getGameProfile().getName(), message, pointingAt);
    return 1;
  }

  /** The block the player is looking at (≤24 blocks), with the aim remembered, or "" if no block
   * is in reach. */
  private static String aim(ServerPlayer player) {
    // The ray reaches 24 blocks and skips fluids, so looking at water gives the block behind or
    // beneath it, or a miss.
    HitResult hit = player.pick(24.0, 1.0F, false);
    if (hit.getType() != HitResult.Type.BLOCK) return "";
    BlockPos hitPos = ((BlockHitResult) hit).getBlockPos();
    // The aim is recorded only when a block is hit. Misses leave any earlier snapshot as it was.
    AimSnapshot.capture(player, hitPos);
    BlockState hitState = player.level().getBlockState(hitPos);
    ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(hitState.getBlock());
    // Vanilla blocks lose their namespace: minecraft:oak_log becomes "oak_log", while a modded
    // block keeps its full id with the namespace.
    return blockId.getNamespace().equals("minecraft") ? blockId.getPath() : blockId.toString();
  }

  private static int runSummon(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();

    // Read before summoning, because after the call she is present either way and the two cases
    // could no longer be told apart.
    boolean hadOne = CompanionPresence.of(player) != null;
    // A false result returns 0 with no message from this handler.
    if (!CompanionOps.summon(player)) return 0;

    src.sendSuccess(() -> Component.literal(hadOne ? "Brought to your side." : "Summoned."), false);
    return 1;
  }

  private static int runTaskStatus(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    // Reads the commission from the caller's ledger data, so it works while she is away and not
    // present.
    CompanionData data = CompanionData.of(src.getServer(), player.getUUID());

    if (!data.hasCommission()) {
      src.sendSuccess(() -> Component.literal("[task] No active commission."), false);
      return 1;
    }

    String kind = data.getCommissionKind();
    String target = data.getCommissionTarget();
    int collected = data.getCommissionCollected();
    int quota = data.getCommissionQuota();
    String phase = data.isCommissionActive() ? "ACTIVE" : "PAUSED";
    // Uses overworld game time, which is the same clock the commission start and progress ticks
    // are compared against here.
    long gameTime = src.getServer().overworld().getGameTime();
    // Divides by 1200 ticks per minute at 20 TPS. Example: started at tick 10000 and now 46000
    // gives 36000 / 1200 = 30 min. A start tick of 0 or below is treated as unset and shows 0.
    long elapsedMin = data.getCommissionStartedAtTick() > 0
        ? (gameTime - data.getCommissionStartedAtTick()) / 1200L
        : 0L;
    // Divides by 20 ticks per second. Example: last progress 600 ticks ago shows 30s. An unset
    // tick shows 0.
    long sinceProgress = data.getCommissionLastProgressTick() > 0
        ? (gameTime - data.getCommissionLastProgressTick()) / 20L
        : 0L;

    String summary = String.format(
        "[task] %s:%s %d/%d (%s) %dmin elapsed, %ds since progress",
        kind, target, collected, quota, phase, elapsedMin, sinceProgress);

    WhispersEntity whispers = CompanionPresence.of(player);
    // The position is added only when she is present as an entity. During a virtual expedition
    // there is none to report.
    if (whispers != null) {
      summary += String.format(" | pos %s", whispers.blockPosition());
    }

    final String finalSummary = summary;
    src.sendSuccess(() -> Component.literal(finalSummary), false);
    return 1;
  }

  private static int runTaskGrant(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    CompanionData data = CompanionData.of(src.getServer(), player.getUUID());

    if (!data.hasCommission()) {
      src.sendFailure(Component.literal("[task] No active commission to grant to."));
      return 0;
    }

    int amount = IntegerArgumentType.getInteger(ctx, "amount");
    // Adds to the stored count, then reads it back, so the summary shows the value the ledger
    // actually holds.
    data.addCommissionCollected(amount);

    int collected = data.getCommissionCollected();
    int quota = data.getCommissionQuota();
    // Overshooting still completes. Example: 7/10 plus a grant of 5 reads 12/10 and prints
    // COMPLETE.
    boolean done = collected >= quota;

    String summary = String.format(
        "[task] granted +%d -> %d/%d%s",
        amount, collected, quota, done ? " COMPLETE" : "");

    if (done) {
      // The commission is cleared before the entity cleanup, so ledger completion does not depend
      // on her being present.
      data.clearCommission();
      // Release force-loaded chunks and re-enable follow
      WhispersEntity whispers = CompanionPresence.of(player);
      if (whispers != null) {
        // Only done when she is present. If she is away, no entity exists here to release chunks
        // from or to set following.
        CompanionChunkLoader.releaseAll(whispers);
        whispers.setFollowEnabled(true);
      }
    }

    final String finalSummary = summary;
    src.sendSuccess(() -> Component.literal(finalSummary), false);
    return 1;
  }

  private static int runTaskReturn(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    CompanionData data = CompanionData.of(src.getServer(), player.getUUID());

    if (!data.isOnVirtualExpedition()) {
      src.sendFailure(Component.literal("[task] She is not away on an expedition."));
      return 0;
    }

    // End the virtual wait immediately
    long gameTime = src.getServer().overworld().getGameTime();
    // Setting the virtual-until tick to the current tick makes the wait end now. Her actual return
    // is left to whatever checks that tick.
    data.setCommissionVirtualUntilTick(gameTime);

    src.sendSuccess(() -> Component.literal("[task] expedition wait ended, she is on her way back"), false);
    return 1;
  }

  private static int runStay(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    // Already parked: say so rather than failing.
    CompanionData data = CompanionData.of(src.getServer(), player.getUUID());
    // The follow mode is checked first so a repeat stay succeeds without calling stay again.
    if (data.getFollowMode() == CompanionData.FollowMode.STAYING) {
      src.sendSuccess(() -> Component.literal("Already staying put."), false);
      return 1;
    }
    // A false result from stay is reported as having no companion.
    if (!CompanionOps.stay(player)) {
      src.sendFailure(Component.literal("No companion to park."));
      return 0;
    }
    src.sendSuccess(() -> Component.literal("Staying put."), false);
    return 1;
  }

  private static int runQuiet(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    ServerPlayer player = ctx.getSource().getPlayerOrException();
    // Returns the new state after the toggle, which chooses the message.
    boolean nowQuiet = CompanionOps.toggleQuiet(player.getUUID());
    ctx.getSource()
        .sendSuccess(
            () ->
                Component.literal(nowQuiet ? "She'll keep quiet for now." : "She can speak freely again."),
            false);
    return 1;
  }

  private static int runChattyQuery(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    // Reads the level from WorldEventListener, not from CompanionData, so it shows the value the
    // proactive triggers use.
    int level = WorldEventListener.chattiness(ctx.getSource().getPlayerOrException().getUUID());
    ctx.getSource()
        .sendSuccess(() -> Component.literal("Chattiness: " + level + " (1 = reserved, 5 = talkative)"), false);
    return 1;
  }

  private static int runChattySet(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    int level = IntegerArgumentType.getInteger(ctx, "level");
    CompanionOps.setChatty(ctx.getSource().getPlayerOrException(), level);
    String note;
    // Level 3 has no case and takes the default "usual pace" note. Values outside 1 to 5 are
    // already rejected by the argument type.
    switch (level) {
      case 1 -> note = "she'll mostly keep her thoughts to herself.";
      case 2 -> note = "quieter than usual.";
      case 4 -> note = "she'll chime in more often.";
      case 5 -> note = "full commentary mode.";
      default -> note = "back to her usual pace.";
    }
    String msg = "Chattiness " + level + " - " + note;
    ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
    return 1;
  }

  private static int runStrong(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    // STRONG and WEAK are the only two settings these commands can set, and each is colored in the
    // reply.
    CompanionOps.setCombatMode(src.getPlayerOrException(), CompanionData.CombatMode.STRONG);
    src.sendSuccess(() -> Component.literal("Companion combat mode: ")
        .append(Component.literal("STRONG").withStyle(ChatFormatting.RED)), false);
    return 1;
  }

  private static int runWeak(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    CompanionOps.setCombatMode(src.getPlayerOrException(), CompanionData.CombatMode.WEAK);
    src.sendSuccess(() -> Component.literal("Companion combat mode: ")
        .append(Component.literal("WEAK").withStyle(ChatFormatting.GREEN)), false);
    return 1;
  }

  private static int runDespawn(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    // A false result from despawn is reported as nothing to despawn.
    if (!CompanionOps.despawn(src.getPlayerOrException())) {
      src.sendFailure(Component.literal("Nothing to despawn."));
      return 0;
    }
    src.sendSuccess(() -> Component.literal("Slipped away."), false);
    return 1;
  }

  private static int runBuildModeQuery(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    CompanionData data =
        CompanionData.of(ctx.getSource().getServer(), ctx.getSource().getPlayerOrException().getUUID());
    // The enum name is lower-cased so it matches the words the set command accepts.
    String mode = data.getBuildMode().name().toLowerCase();
    ctx.getSource().sendSuccess(
        () -> Component.literal("Build mode: " + mode),
        false);
    return 1;
  }

  private static int runBuildModeSet(CommandContext<CommandSourceStack> ctx)
      throws CommandSyntaxException {
    // Lower-cased first, so "Creative" and "AUTO" match the cases below.
    String input = StringArgumentType.getString(ctx, "mode").toLowerCase();
    // An unknown word sends the failure inside the switch and yields null, which the following
    // check turns into result 0.
    CompanionData.BuildMode mode = switch (input) {
      case "survival" -> CompanionData.BuildMode.SURVIVAL;
      case "creative" -> CompanionData.BuildMode.CREATIVE;
      case "auto" -> CompanionData.BuildMode.AUTO;
      default -> {
        ctx.getSource().sendFailure(
            Component.literal("Unknown mode: " + input + ". Use auto, survival, or creative."));
        yield null;
      }
    };
    if (mode == null) return 0;

    CompanionOps.setBuildMode(ctx.getSource().getPlayerOrException(), mode);
    ctx.getSource().sendSuccess(
        () -> Component.literal("Build mode set to: " + mode.name().toLowerCase()),
        false);
    return 1;
  }

  /** {@code /whispers undo_build}: undo the last structure the companion built for this owner. */
  private static int runUndoBuild(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    UUID owner = src.getPlayerOrException().getUUID();
    // Checked separately so that "nothing to undo" and a failed restore give different messages.
    if (!BuildUndoSnapshot.hasSnapshot(src.getServer(), owner)) {
      src.sendFailure(Component.literal("No build to undo."));
      return 0;
    }
    if (BuildUndoSnapshot.restoreLatest(src.getServer(), owner)) {
      // Counted after the restore, so this is the number of undos still left. Example: three
      // snapshots and one undo gives "2 more can be undone".
      int left = BuildUndoSnapshot.count(src.getServer(), owner);
      src.sendSuccess(() -> Component.literal(left > 0
          ? "Build undone. " + left + " more can be undone."
          : "Build undone."), false);
      return 1;
    }
    src.sendFailure(Component.literal("Undo failed."));
    return 0;
  }

  private static int runGuard(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    // Written out inline instead of using mine(), because no companion is needed to check the
    // guard.
    if (!(src.getEntity() instanceof ServerPlayer player)) {
      src.sendFailure(Component.literal("Run this as a player."));
      return 0;
    }
    // Shorter reach than aim(): 8 blocks, fluids skipped.
    HitResult hit = player.pick(8.0D, 1.0F, false);
    // The type check and the pattern match together bind bhr only for a real block hit.
    if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult bhr)) {
      src.sendFailure(Component.literal("Look at a block first."));
      return 0;
    }
    BlockPos pos = bhr.getBlockPos();
    // A null result means the guard does not stop mining at this spot. Anything else is printed as
    // the reason the block is kept.
    BuildGuard.Reason decision = BuildGuard.check(player.serverLevel(), pos);
    // Unlike aim(), the full namespaced id is shown here, vanilla blocks included.
    String block = BuiltInRegistries.BLOCK.getKey(player.serverLevel().getBlockState(pos).getBlock()).toString();
    int sites = CompanionLedger.get(src.getServer()).builtSiteCount();
    src.sendSuccess(() -> Component.literal(
            block + " at " + pos.toShortString() + ": "
                + (decision == null ? "she may mine it" : "kept (" + decision + ")")
                + "  [built sites: " + sites + "]"),
        false);
    return 1;
  }

  /** {@code /whispers party fake <friend> <companion> [look]}: bring a fake party member here. */
  private static int runPartyFake(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    ServerPlayer player = src.getPlayerOrException();
    MinecraftServer server = src.getServer();
    // The split is capped at three parts, so anything after the second name stays in the look.
    // Example: "Ada Mira a1b2c3d4e5" gives friend "Ada", companion "Mira" and look "a1b2c3d4e5".
    String[] p = StringArgumentType.getString(ctx, "names").trim().split("\\s+", 3);
    String friend = p.length > 0 ? p[0].trim() : "";
    String companion = p.length > 1 ? p[1].trim() : "";
    String look = p.length > 2 ? p[2].trim() : "";
    if (friend.isEmpty() || companion.isEmpty()) {
      src.sendFailure(Component.literal("[party] Both names are needed: /koa party fake <friend> <companion> [look]."));
      return 0;
    }
    // A look, when given, must be a 10-character lowercase hex id.
    if (!look.isEmpty() && !look.matches("[0-9a-f]{10}")) {
      src.sendFailure(Component.literal(
          "[party] The look is the 10-character id KOA shows when a look pack is imported, e.g. a1b2c3d4e5."));
      return 0;
    }
    // The host must be allowed a companion, since the fake one thinks through the host's brain
    // connection. Otherwise the usual explanation is shown instead.
    if (!CompanionPresence.mayHaveHer(player)) {
      CompanionPresence.tellWhyNot(player);
      return 0;
    }
    // The id is derived from the friend name, so the same name always maps to the same fake. That
    // is how addFake spots a friend already present.
    UUID id = Brain.fakeId(friend);
    // addFake returns false for a repeat name, and the existing fake is left untouched.
    if (!Brain.addFake(id, friend, companion, player, look)) {
      src.sendFailure(Component.literal("[party] " + friend + " is already here."));
      return 0;
    }
    // The fake friend gets a ledger book like any owner, named for the companion.
    CompanionData book = CompanionLedger.get(server).book(id);
    book.setCharacterName(companion);
    CompanionPresence.onOwnerReady(id, player); // same as a real arrival: her companion comes out
    src.sendSuccess(() -> Component.literal("[party] " + friend + " joined with " + companion
        + " (fake; thinks through your KOA"
        + (look.isEmpty() ? "" : "; look " + look) + ").")
        , false);
    return 1;
  }

  /** {@code /whispers party says [<friend>] <words>}: say something in a fake friend's place. */
  private static int runPartySays(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    MinecraftServer server = src.getServer();
    String words = StringArgumentType.getString(ctx, "words").trim();
    // Optional leading friend name: use it when it names a fake present.
    UUID id;
    String text;
    // Only the first word is split off, leaving the rest of the text whole.
    String[] p = words.split("\\s+", 2);
    List<UUID> fakes = Brain.fakeOwners();
    // The first word counts as a name only if it maps to a fake who is present and more text
    // follows it. Example: with Ada present, "Ada hello there" makes Ada say "hello there".
    if (p.length == 2 && Brain.isFake(Brain.fakeId(p[0]))) {
      id = Brain.fakeId(p[0]);
      text = p[1].trim();
    } else {
      // Without a named fake, exactly one fake must be present. With one fake, Bo, "Ada hello
      // there" is taken as Bo saying all three words.
      if (fakes.size() != 1) {
        src.sendFailure(Component.literal(fakes.isEmpty()
            ? "[party] No fake friend is here."
            : "[party] Several fake friends are here; name one first: /koa party says <friend> <words>."));
        return 0;
      }
      id = fakes.get(0);
      text = words;
    }
    // Empty only when a friend name was given with nothing but spaces after it.
    if (text.isEmpty()) {
      src.sendFailure(Component.literal("[party] Say what?"));
      return 0;
    }
    String name = Brain.ownerName(id);
    // Their words reach every player as ordinary chat, attributed to the friend, not to the host.
    Component line =
        Component.translatable(
            "chat.type.text",
            Component.literal(name),
            Component.literal(text));
    // Sent to everyone, the host included, because the host's words did not echo this line.
    for (ServerPlayer p2 : server.getPlayerList().getPlayers()) p2.sendSystemMessage(line);
    // Passed with an empty aim, since a fake has no line of sight to sample.
    TableTalk.person(id, name, text, "");
    return 1;
  }

  /** {@code /whispers party leaves|remove [friend]}: a fake friend goes home again. */
  private static int runPartyLeaves(
      CommandContext<CommandSourceStack> ctx, @Nullable String friend, boolean remove)
      throws CommandSyntaxException {
    CommandSourceStack src = ctx.getSource();
    MinecraftServer server = src.getServer();
    UUID id;
    // A blank name counts as no name, and the single-fake rule below applies.
    if (friend != null && !friend.isBlank()) {
      id = Brain.fakeId(friend.trim());
      if (!Brain.isFake(id)) {
        src.sendFailure(Component.literal("[party] No fake friend called " + friend + " is here."));
        return 0;
      }
    } else {
      List<UUID> fakes = Brain.fakeOwners();
      // The same rule as party says: without a name, exactly one fake must be present.
      if (fakes.size() != 1) {
        src.sendFailure(Component.literal(fakes.isEmpty()
            ? "[party] No fake friend is here."
            : "[party] Several fake friends are here; say which: /koa party leaves <friend>."));
        return 0;
      }
      id = fakes.get(0);
    }
    // Read before the fake is removed, so the farewell still has a name to show.
    String name = Brain.ownerName(id);
    // The companion is stashed either way; "remove" also drops the ledger data.
    CompanionPresence.stashAndDiscard(server, id);
    Brain.removeFake(id);
    // Only remove discards the ledger book. After a plain leaves, a later party fake with the same
    // name gets the same id and book back.
    if (remove) CompanionLedger.get(server).drop(id);
    src.sendSuccess(() -> Component.literal("[party] " + name + " left"
        + (remove ? "; her companion's things are gone with her." : "; her companion is put away with her things.")),
        false);
    return 1;
  }

  private static int runReloadBlueprints(CommandContext<CommandSourceStack> ctx) {
    CommandSourceStack src = ctx.getSource();
    // Blueprints are loaded from under the server directory. The count is read after the reload,
    // so it reflects the newly loaded set.
    Path gameDir = src.getServer().getServerDirectory();
    BlueprintLibrary.reload(gameDir);
    int count = BlueprintLibrary.all().size();
    src.sendSuccess(() -> Component.literal("Blueprints reloaded: " + count + " available."), false);
    return 1;
  }
}
