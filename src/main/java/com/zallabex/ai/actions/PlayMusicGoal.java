/*
 * Performs a pending music request on an instrument taken from the companion's bag, either as a
 * solo melody or by playing along with a partner. canStartAction checks the request and picks the
 * instrument. start saves both hands, starts playback and equips the instrument. canContinueAction
 * ends the performance when time runs out, the request changes, the mob is hurt or the instrument
 * leaves its main hand. onStop reports the result according to the request kind, puts the saved
 * hands back and clears the pending music only if it is still this request.
 */
package com.zallabex.ai.actions;

import com.zallabex.ZallaBex;
import com.zallabex.ai.ActionVerb;
import com.zallabex.ai.PendingAction;
import com.zallabex.compat.MelodiesCompat;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.music.CompanionMusic;
import com.zallabex.music.Ensemble;
import com.zallabex.music.Improv;
import com.zallabex.music.MusicRequest;
import com.zallabex.net.Brain;
import com.zallabex.net.Models;

import java.util.EnumSet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class PlayMusicGoal extends AbstractActionGoal {

  /**
   * Twenty extra ticks, one second, are added after the song's own length.
   */
  private static final int TAIL_TICKS = 20;

  private MusicRequest request;
  private ItemStack instrument = ItemStack.EMPTY;
  private ItemStack savedMainhand = ItemStack.EMPTY;
  private ItemStack savedOffhand = ItemStack.EMPTY;
  /**
   * The game time at which the performance counts as finished.
   */
  private long endTick;
  /**
   * This becomes true only once playback has started and the instrument is in hand. It decides
   * whether onStop reports a performance.
   */
  private boolean equipped;

  public PlayMusicGoal(WhispersEntity mob) {
    super(mob, EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
  }

  @Override
  protected ActionVerb expectedVerb() {
    return ActionVerb.PLAY_MUSIC;
  }

  @Override
  protected boolean canStartAction() {
    MusicRequest req = mob.getPendingMusic();
    MinecraftServer server = mob.level().getServer();
    if (req == null || server == null || !MelodiesCompat.isAvailable()) {
      ZallaBex.LOGGER.warn("[Music] play request without a song or without the melodies mod, dropping it");
      mob.setPendingAction(null);
      return false;
    }
    ItemStack picked = CompanionMusic.pickInstrument(mob, req);
    if (picked.isEmpty()) {
      ZallaBex.LOGGER.warn("[Music] no instrument in her bag for \"{}\", dropping the request", req.title());
      mob.setPendingAction(null);
      // The music is cleared here as well because no instrument can serve it, unlike the case
      // above where only the action is dropped.
      mob.setPendingMusic(null);
      return false;
    }
    this.request = req;
    this.instrument = picked;
    return true;
  }

  @Override
  protected boolean canContinueAction() {
    // A start that failed to begin playback ends the goal at the first check.
    if (!equipped) {
      return false;
    }
    if (mob.level().getGameTime() >= endTick) {
      return false;
    }
    // the pending music was replaced or cleared
    if (mob.getPendingMusic() != request) {
      return false;
    }
    // any hit stops the performance
    if (mob.hurtTime > 0) {
      ZallaBex.LOGGER.info("[Music] got hurt, stopping \"{}\"", request.title());
      return false;
    }
    // isSameItem compares only the item type, so a change in count or components does not end the
    // performance.
    return ItemStack.isSameItem(mob.getMainHandItem(), instrument);
  }

  @Override
  public void start() {
    mob.getNavigation().stop();
    // These copies are taken before anything changes, so onStop can put the original items back.
    savedMainhand = mob.getItemBySlot(EquipmentSlot.MAINHAND).copy();
    savedOffhand = mob.getItemBySlot(EquipmentSlot.OFFHAND).copy();

    equipped = false;
    boolean along = request.kind() == MusicRequest.Kind.ALONG;
    // Playback starts before any equipment changes. If it fails, the hands are untouched and only
    // the pending action is cleared.
    boolean started = along
        ? Ensemble.applyTo(instrument, request.partner())
        : MelodiesCompat.startPlaying(instrument, request.melodyId(), mob.level(), mob);
    if (!started) {
      if (along) {
        ZallaBex.LOGGER.info("[Music] she stopped before the lover could join in");
      }
      mob.setPendingAction(null);
      return;
    }

    mob.setPerformingMusic(true);
    mob.setHandsStowed(true);
    mob.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
    mob.setItemSlot(EquipmentSlot.MAINHAND, instrument);
    equipped = true;
    // playing along has no length of its own, so it runs until something else stops it
    endTick = along
        ? Long.MAX_VALUE
        : mob.level().getGameTime() + (long) Math.ceil(request.lengthMs() / 50D) + TAIL_TICKS;
    if (along) {
      ZallaBex.LOGGER.info("[Music] playing along on {}", MelodiesCompat.instrumentId(instrument));
    } else {
      ZallaBex.LOGGER.info("[Music] playing \"{}\" on {} ({} ms)",
          request.title(), MelodiesCompat.instrumentId(instrument), request.lengthMs());
    }
  }

  @Override
  public void tick() {
    if (target != null) {
      mob.getLookControl().setLookAt(target, 30F, 30F);
    }
  }

  @Override
  public void stop() {
    // when a different music request has replaced this one, keep its pending action
    // alive across the base stop, which would otherwise clear it
    MusicRequest next = mob.getPendingMusic();
    PendingAction nextAction = (next != null && next != request)
        ? mob.getPendingAction() : null;
    super.stop();
    if (nextAction != null) {
      mob.setPendingAction(nextAction);
    }
  }

  @Override
  protected void onStop() {
    if (equipped) {
      // A play-along run has endTick at Long.MAX_VALUE, so it is always reported as stopped.
      boolean finished = mob.level().getGameTime() >= endTick;
      String played = MelodiesCompat.instrumentId(instrument);
      ZallaBex.LOGGER.info("[Music] {} \"{}\"", finished ? "finished" : "stopped", request.title());
      // a song handed straight over to playing along logs no event of its own
      MusicRequest next = mob.getPendingMusic();
      boolean handedOver = next != null && next != request
          && next.kind() == MusicRequest.Kind.ALONG;
      switch (request.kind()) {
        case SONG: if (!handedOver) {
            Models.EventLog event = new Models.EventLog();
            event.kind = "music_played";
            event.songId = request.songId();
            event.title = request.title();
            event.instrument = played;
            event.finished = finished;
            Brain.postEventLog(mob.ownerId(), event);
          } break;
        case ALONG: Ensemble.finished(mob, request, played); break;
        case ANSWER: Improv.finished(mob, request, played, finished); break;
      }
      mob.markMusicEnded();
    } else if (request != null && request.kind() == MusicRequest.Kind.ANSWER) {
      // an answer that never started playing is still reported as not finished
      Improv.finished(mob, request, null, false);
    }
    mob.setItemSlot(EquipmentSlot.MAINHAND, savedMainhand);
    mob.setItemSlot(EquipmentSlot.OFFHAND, savedOffhand);
    mob.setHandsStowed(false);
    mob.setPerformingMusic(false);
    // This is an identity check, so a replacement request set while this one played survives.
    if (mob.getPendingMusic() == request) {
      mob.setPendingMusic(null);
    }
    savedMainhand = ItemStack.EMPTY;
    savedOffhand = ItemStack.EMPTY;
    instrument = ItemStack.EMPTY;
    request = null;
    equipped = false;
  }
}
