package com.zallabex.music;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.companion.CompanionData;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Her music: instruments from the melodies mod in her bag, songs
 * registered with that mod, and requests queued as a PLAY_MUSIC
 * PendingAction. With no instrument of her own she can borrow a fresh
 * one for the song when the request allows it.
 */
public final class CompanionMusic {

    /**
     * testTune always registers under this one fixed id.
     */
    public static final ResourceLocation TEST_TUNE_ID =
            ResourceLocation.fromNamespaceAndPath("zallabex", "koa_test_tune");

    /**
     * Slots 4 to 40 are scanned. Each instrument id is listed once, in slot order, and stacks with
     * no instrument id are skipped.
     */
    public static List<String> bagInstruments(WhispersEntity mob) {
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        List<String> out = new ArrayList<>();
        for (int i = 4; i < 41; i++) {
            String id = MelodiesCompat.instrumentId(inv.getStackInSlot(i));
            if (id != null && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Same slot range, 4 to 40, as bagInstruments.
     */
    public static boolean hasInstrument(WhispersEntity mob) {
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        for (int i = 4; i < 41; i++) {
            if (MelodiesCompat.isInstrument(inv.getStackInSlot(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a picked instrument in her bag: nothing happens when she already
     * carries that kind, it goes into the first free slot otherwise, and it
     * is skipped when the bag is full. Returns true only when she got
     * something new.
     */
    public static boolean giveIfMissing(WhispersEntity mob, @Nullable String instrumentId) {
        if (instrumentId == null) {
            return false;
        }
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        // This check covers slot 4, so an instrument kept there still counts as carried even
        // though placement never uses it.
        for (int i = 4; i < 41; i++) {
            if (instrumentId.equals(MelodiesCompat.instrumentId(inv.getStackInSlot(i)))) {
                return false; // she already carries this kind
            }
        }
        ItemStack fresh = MelodiesCompat.newInstrument(instrumentId);
        if (fresh.isEmpty()) {
            ZallaBex.LOGGER.warn("[Music] the melodies mod has no \"{}\", nothing to give", instrumentId);
            return false;
        }
        // slot 4 is left alone when placing
        for (int i = 5; i < 41; i++) {
            if (inv.getStackInSlot(i).isEmpty()) {
                // The new stack goes into the first empty slot from 5 on; setDirty marks the
                // companion data as changed.
                inv.setStackInSlot(i, fresh);
                CompanionData.of(mob).setDirty();
                ZallaBex.LOGGER.info("[Music] she picked the {}; it is in her bag now", instrumentId);
                return true;
            }
        }
        // full: she keeps what she carries
        ZallaBex.LOGGER.info("[Music] she picked the {} but her bag is full; borrowing one for the song", instrumentId);
        return false;
    }

    /** The ItemStack to use: her own matching instrument, any instrument, or a borrowed fresh one. */
    public static ItemStack pickInstrument(WhispersEntity mob, MusicRequest req) {
        CompanionInventory inv = CompanionData.of(mob).getInventory();
        ItemStack any = ItemStack.EMPTY;
        for (int i = 4; i < 41; i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (!MelodiesCompat.isInstrument(stack)) {
                continue;
            }
            // An exact match returns at once. Otherwise the first instrument in slot order is kept
            // as the fallback. Both are count-1 copies, so the bag stack itself is never handed
            // out.
            if (req.instrument() != null && req.instrument().equals(MelodiesCompat.instrumentId(stack))) {
                return stack.copyWithCount(1);
            }
            if (any.isEmpty()) {
                any = stack.copyWithCount(1);
            }
        }
        if (!any.isEmpty()) {
            return any;
        }
        if (req.borrowInstrument()) {
            // With no kind requested, "lute" is borrowed. The result can be empty when the
            // melodies mod has no such instrument.
            return MelodiesCompat.newInstrument(req.instrument() != null ? req.instrument() : "lute");
        }
        // Reached only when she has no instrument and borrowing is not allowed.
        return ItemStack.EMPTY;
    }

    /**
     * Queue a song: stash the request and set the action. A song's action
     * lasts its length in ticks plus some slack; ALONG gets a long fixed
     * window instead.
     */
    // the fixed window for an ALONG request
    private static final int ALONG_TICKS = 144_000;
    /**
     * At 20 ticks a second, 144_000 ticks is two hours and 600 ticks is 30 seconds.
     */
    private static final int ACTION_SLACK_TICKS = 600;

    public static void request(WhispersEntity mob, MusicRequest req) {
        long now = mob.level().getGameTime();
        // A tick is 50 ms, and ceil counts a partial tick as a whole one. Example: 28800 ms is 576
        // ticks, and with the slack 1176.
        int ticks = req.kind() == MusicRequest.Kind.ALONG
                ? ALONG_TICKS
                : (int) Math.ceil(req.lengthMs() / 50.0) + ACTION_SLACK_TICKS;
        mob.setPendingMusic(req);
        mob.setPendingAction(PendingAction.of(ActionVerb.PLAY_MUSIC,
                req.melodyId().toString(), now, ticks));
        ZallaBex.LOGGER.info("[Music] requested \"{}\" ({} ms) as {}",
                req.title(), req.lengthMs(), req.melodyId());
    }

    /**
     * Drops a pending PLAY_MUSIC action, and the pending music too unless
     * she is already performing. Returns whether there was such an action.
     */
    public static boolean stop(WhispersEntity mob) {
        PendingAction current = mob.getPendingAction();
        if (current == null || current.verb() != ActionVerb.PLAY_MUSIC) {
            return false;
        }
        mob.setPendingAction(null);
        // While a song is playing its request stays, so only the queued action is dropped.
        if (!mob.isPerformingMusic()) {
            mob.setPendingMusic(null);
        }
        return true;
    }

    /**
     * Registers a song under a player-scoped id and turns it into a request.
     * Notes with fewer than five values are skipped. Returns null when the
     * song, its id or its tracks are missing, or when registration fails.
     */
    @Nullable
    public static MusicRequest registerSong(ServerPlayer player, @Nullable SongDtos.Song song, boolean borrowInstrument) {
        // An empty track list also yields null.
        if (song == null || song.id == null || song.tracks == null || song.tracks.isEmpty()) {
            return null;
        }
        List<MelodiesCompat.TrackData> tracks = new ArrayList<>();
        for (SongDtos.Track t : song.tracks) {
            // Null tracks are skipped. A track whose notes are all dropped is still registered
            // with no rows.
            if (t == null || t.notes == null) {
                continue;
            }
            List<int[]> rows = new ArrayList<>(t.notes.size());
            for (int[] n : t.notes) {
                // Rows keep the arrays as given, including any values past the fifth.
                if (n != null && n.length >= 5) {
                    rows.add(n);
                }
            }
            tracks.add(new MelodiesCompat.TrackData(t.name == null ? "track" : t.name, rows));
        }
        // A missing or blank title falls back to the song id.
        String title = (song.title == null || song.title.isBlank()) ? song.id : song.title;
        ResourceLocation id = MelodiesCompat.playerMelodyId(player, song.id);
        if (!MelodiesCompat.register(id, title, tracks)) {
            return null;
        }
        // Only a successfully registered song is remembered.
        SongRegistry.remember(id, song);
        return new MusicRequest(id, title, song.lengthMs, song.instrument, borrowInstrument, song.id);
    }

    /**
     * A request for the built-in test tune, or null when it cannot be
     * registered.
     */
    @Nullable
    public static MusicRequest testTune() {
        List<MelodiesCompat.TrackData> tracks = List.of(
                new MelodiesCompat.TrackData("melody", Arrays.asList(TestTune.MELODY)),
                new MelodiesCompat.TrackData("chords", Arrays.asList(TestTune.CHORDS)));
        if (!MelodiesCompat.register(TEST_TUNE_ID, "KOA Test Tune", tracks)) {
            return null;
        }
        // 28800 ms is 576 ticks of song. The lute is borrowed when needed, and there is no song
        // id.
        return new MusicRequest(TEST_TUNE_ID, "KOA Test Tune", 28800, "lute", true, null);
    }

    private CompanionMusic() {}
}
