package com.zallabex.companion;

import com.zallabex.ZallaBex;
import com.zallabex.building.BuildUndoSnapshot;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.inventory.CompanionInventory;
import com.zallabex.net.Models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One companion's persistent state, stored in {@link CompanionLedger}.
 *
 * One CompanionData per OWNER, not per entity. The entity (WhispersEntity) comes
 * and goes, and every one of her bodies reads its inventory, followMode, last
 * location and commission from this single source.
 *
 * Accessed via {@link #of(WhispersEntity)} / {@link #of(MinecraftServer, UUID)},
 * which look it up in {@link CompanionLedger}.
 *
 * NBT compound layout:
 *   {
 *     "LastPos": { X, Y, Z },
 *     "LastDim": string,
 *     "FollowMode": string,
 *     "Inventory": {...},
 *     "CraftIntent": { Item, Count, ExpiresTick, Verb? },
 *     "Home": { X, Y, Z },
 *     "HomeDim": string,
 *     "StashedAccessories": ListTag,
 *     "FedLedger": ListTag,
 *     "BuildIntent": { Blueprint, Progress, OriginX/Y/Z, Rotation, Survival, ExpiresTick },
 *     "Commission": { Kind, Target, Quota, Collected, Phase, ... },
 *     "CombatMode", "BuildMode", "MarriageState", "CharacterName", "BuildUndo", ...
 *   }
 */
public class CompanionData {

    /** Set by {@link CompanionLedger} once this entry is booked — see {@link #setDirty()}. */
    private @Nullable CompanionLedger ledger;

    public enum FollowMode { FOLLOWING, STAYING }

    /** Where her current commission stands. */
    public enum CommissionPhase { ACTIVE, PAUSED }

    public enum CombatMode { WEAK, STRONG }

    public enum BuildMode { AUTO, SURVIVAL, CREATIVE }

    public enum MarriageState { SINGLE, ENGAGED, MARRIED }

    private final CompanionInventory inventory = new CompanionInventory();

    /** Accessories put aside, handed back by {@link #takeStashedAccessories()}. */
    private final List<ItemStack> stashedAccessories = new ArrayList<>();

    /**
     * Ledger of items she was fed, aggregated by item, capped at nine entries;
     * the oldest entry is dropped when full.
     */
    private static final int FED_LEDGER_MAX = 9;

    /**
     * The snapshot always has a count of 1; count holds the total number of times it was fed.
     */
    private static final class FedEntry {
        final ItemStack snapshot;
        int count;
        FedEntry(ItemStack snapshot, int count) { this.snapshot = snapshot; this.count = count; }
    }

    private final List<FedEntry> fedLedger = new ArrayList<>();

    /**
     * Null until the first setLastKnownLocation or a load with LastPos.
     */
    private BlockPos lastPosition = null;
    private ResourceLocation lastDimension = null;

    private FollowMode followMode = FollowMode.FOLLOWING;

    /** null = no home set. */
    private BlockPos home = null;
    private ResourceLocation homeDim = null;

    // ── Commission ──────────────────────────────────────────────────────────
    //
    // commissionKind == null  →  she is idle, no job. Everything below is unused.
    // commissionKind != null  →  a job exists; commissionPhase says where it stands.

    /** The kind of job. Null when idle. */
    private @Nullable String commissionKind = null;
    /** What she is after. */
    private @Nullable String commissionTarget = null;
    /** Amount to deliver; clamped to 1..256 when the job starts. */
    private int commissionQuota = 0;
    /** Amount delivered so far, never above the quota. */
    private int commissionCollected = 0;
    /**
     * Null exactly when she is idle, and set whenever a job exists.
     */
    private @Nullable CommissionPhase commissionPhase = null;

    /** Where the current sub-task is performed. */
    private @Nullable BlockPos commissionTaskSite = null;
    private @Nullable ResourceLocation commissionTaskSiteDim = null;

    /** Game-tick the job was accepted. */
    private long commissionStartedAtTick = 0;
    /** Game-tick of her last progress on the job. */
    private long commissionLastProgressTick = 0;

    /**
     * Game-tick until which she is out on a virtual expedition.
     * 0 = not on a virtual expedition.
     */
    private long commissionVirtualUntilTick = 0;
    /**
     * True while she still has her commission but it is parked (PAUSED).
     * Cleared when the phase is set back to ACTIVE.
     */
    private boolean commissionShelved = false;

    /** Defaults to WEAK. */
    private CombatMode combatMode = CombatMode.WEAK;

    /** Defaults to AUTO. */
    private BuildMode buildMode = BuildMode.AUTO;

    private MarriageState marriageState = MarriageState.SINGLE;

    /** Her chosen name, or "" while she has none. */
    private String characterName = "";

    // ── Armed craft intent ─────────────────────────────────────────────────
    //
    // Null item = nothing armed.

    /** Verbs an intent can carry: {@link #INTENT_CRAFT} or {@link #INTENT_COOK}. */
    public static final String INTENT_CRAFT = "craft";
    public static final String INTENT_COOK = "cook";

    /** The armed output, or null when nothing is armed. */
    private @Nullable String craftIntentItem = null;
    private int craftIntentCount = 0;
    private long craftIntentExpiresTick = 0;
    /** The verb of the armed intent. */
    private String craftIntentVerb = INTENT_CRAFT;

    /** The blueprint of the accepted build, or null when none is armed. */
    private @Nullable String buildIntentBlueprintId = null;
    private int buildIntentProgress = 0;
    /**
     * Stored as three ints and rebuilt by getBuildIntentOrigin.
     */
    private int buildIntentOriginX, buildIntentOriginY, buildIntentOriginZ;
    private int buildIntentRotation = 0;
    private boolean buildIntentSurvival = false;
    private long buildIntentExpiresTick = 0;

    // ── Build undo history, newest last, at most three entries ────────────
    private final List<BuildUndoSnapshot> buildUndo = new ArrayList<>();

    /** The fallback name she answers to before she has chosen her own. */
    public static final String UNNAMED = "ta";

    /** Attach the ledger that owns this entry, so mutations can mark it dirty. */
    /*package*/ void attach(CompanionLedger ledger) {
        this.ledger = ledger;
    }

    /** Mark the owning ledger dirty so the next save writes this entry. */
    public void setDirty() {
        // Before attach, the ledger is null and changes are not marked dirty.
        if (ledger != null) ledger.setDirty();
    }

    /** The CompanionData for a given owner; usable when no entity is spawned. */
    public static CompanionData of(MinecraftServer server, java.util.UUID owner) {
        // Returns the ledger's entry for this owner, so every body of hers shares the same data.
        return CompanionLedger.get(server).book(owner);
    }

    public static CompanionData of(WhispersEntity entity) {
        MinecraftServer server = entity.level().getServer();
        UUID owner = entity.ownerId();
        // Both are required to find her ledger entry.
        if (server == null || owner == null) {
            // A companion with no server or no owner is a programming error,
            // not a runtime condition to handle gracefully.
            throw new IllegalStateException("companion at " + entity.blockPosition()
                    + (server == null ? " has no server" : " has no owner"));
        }
        return of(server, owner);
    }

    /**
     * Every key is optional. A missing key leaves the field default, and an unknown enum name
     * falls back to that field's default. The numbers 10, 8 and 9 are the NBT type ids for
     * compound, string and list.
     */
    public static CompanionData load(CompoundTag tag, HolderLookup.Provider lookup) {
        CompanionData data = new CompanionData();
        if (tag.contains("LastPos", 10)) {
            CompoundTag pos = tag.getCompound("LastPos");
            data.lastPosition = new BlockPos(
                pos.getInt("X"),
                pos.getInt("Y"),
                pos.getInt("Z")
            );
        }
        if (tag.contains("LastDim", 8)) {
            // tryParse returns null for a malformed id, so the dimension stays unset.
            data.lastDimension = ResourceLocation.tryParse(tag.getString("LastDim"));
        }
        if (tag.contains("FollowMode", 8)) {
            try {
                data.followMode = FollowMode.valueOf(tag.getString("FollowMode"));
            } catch (IllegalArgumentException ignored) {
                data.followMode = FollowMode.FOLLOWING;
            }
        }
        if (tag.contains("Home", 10)) {
            CompoundTag homeTag = tag.getCompound("Home");
            data.home = new BlockPos(homeTag.getInt("X"), homeTag.getInt("Y"), homeTag.getInt("Z"));
        }
        if (tag.contains("HomeDim", 8)) {
            data.homeDim = ResourceLocation.tryParse(tag.getString("HomeDim"));
        }
        if (tag.contains("Inventory", 10)) {
            data.inventory.deserializeNBT(lookup, tag.getCompound("Inventory"));
        }
        if (tag.contains("StashedAccessories", 9)) {
            // Stacks that fail to parse are dropped without notice.
            for (Tag t : tag.getList("StashedAccessories", 10)) {
                ItemStack.parse(lookup, t).ifPresent(data.stashedAccessories::add);
            }
        }
        // Restore the fed ledger; entries with no count are skipped.
        if (tag.contains("FedLedger", 9)) {
            for (Tag t : tag.getList("FedLedger", 10)) {
                // getList with type 10 only yields compound elements, so the cast holds.
                CompoundTag entry = (CompoundTag) t;
                int count = entry.getInt("Count");
                // Zero or negative counts are never loaded, so every loaded entry has a count of
                // at least 1.
                if (count <= 0) continue;
                ItemStack.parse(lookup, entry.getCompound("Item"))
                        .ifPresent(s -> data.fedLedger.add(new FedEntry(s, count)));
            }
        }
        if (tag.contains("CharacterName", 8)) {
            data.characterName = tag.getString("CharacterName");
        }
        if (tag.contains("CombatMode", 8)) {
            try {
                data.combatMode = CombatMode.valueOf(tag.getString("CombatMode"));
            } catch (IllegalArgumentException ignored) {
                data.combatMode = CombatMode.WEAK;
            }
        }
        if (tag.contains("MarriageState", 8)) {
            try {
                data.marriageState = MarriageState.valueOf(tag.getString("MarriageState"));
            } catch (IllegalArgumentException ignored) {
                data.marriageState = MarriageState.SINGLE;
            }
        }
        if (tag.contains("BuildMode", 8)) {
            try {
                data.buildMode = BuildMode.valueOf(tag.getString("BuildMode"));
            } catch (IllegalArgumentException ignored) {
                data.buildMode = BuildMode.AUTO;
            }
        }
        // An armed craft survives a restart; expiry is an absolute tick.
        if (tag.contains("CraftIntent", 10)) {
            CompoundTag ci = tag.getCompound("CraftIntent");
            // This is set even when "Item" is absent (it becomes ""), so hasCraftIntent() is true
            // for any stored CraftIntent compound.
            data.craftIntentItem = ci.getString("Item");
            // The count is taken as stored. The at-least-1 rule applies only in setCraftIntent.
            data.craftIntentCount = ci.getInt("Count");
            data.craftIntentExpiresTick = ci.getLong("ExpiresTick");
            // "Verb" is checked with no type, and a missing verb falls back to INTENT_CRAFT.
            data.craftIntentVerb = ci.contains("Verb") ? ci.getString("Verb") : INTENT_CRAFT;
        }
        // Build undo history
        if (tag.contains("BuildUndo", 9)) {
            ListTag undoTag = tag.getList("BuildUndo", 10);
            for (int i = 0; i < undoTag.size(); i++) {
                // Snapshots that do not load are skipped. The stored order, oldest first, is kept.
                BuildUndoSnapshot snap = BuildUndoSnapshot.load(undoTag.getCompound(i), lookup);
                if (snap != null) {
                    data.buildUndo.add(snap);
                }
            }
        }
        // The accepted build, so it can resume after a restart.
        if (tag.contains("BuildIntent", 10)) {
            CompoundTag bi = tag.getCompound("BuildIntent");
            // As with CraftIntent, a stored BuildIntent always arms hasBuildIntent(), even with an
            // empty blueprint id.
            data.buildIntentBlueprintId = bi.getString("Blueprint");
            data.buildIntentProgress = bi.getInt("Progress");
            data.buildIntentOriginX = bi.getInt("OriginX");
            data.buildIntentOriginY = bi.getInt("OriginY");
            data.buildIntentOriginZ = bi.getInt("OriginZ");
            data.buildIntentRotation = bi.getInt("Rotation");
            data.buildIntentSurvival = bi.getBoolean("Survival");
            data.buildIntentExpiresTick = bi.getLong("ExpiresTick");
        }

        if (tag.contains("Commission", 10)) {
            CompoundTag c = tag.getCompound("Commission");
            // getString yields "" for a missing key, so after load the kind is never null when the
            // Commission compound exists, and hasCommission() is true.
            data.commissionKind = c.getString("Kind");
            data.commissionTarget = c.getString("Target");
            data.commissionQuota = c.getInt("Quota");
            // Quota and collected are taken as stored. The 1..256 clamp and the cap at the quota
            // apply only in startCommission and addCommissionCollected.
            data.commissionCollected = c.getInt("Collected");
            try {
                // A missing or unknown phase name makes valueOf throw, and the job resumes as
                // ACTIVE.
                data.commissionPhase = CommissionPhase.valueOf(c.getString("Phase"));
            } catch (IllegalArgumentException ignored) {
                data.commissionPhase = CommissionPhase.ACTIVE;
            }
            if (c.contains("TaskSite", 10)) {
                CompoundTag ts = c.getCompound("TaskSite");
                data.commissionTaskSite = new BlockPos(ts.getInt("X"), ts.getInt("Y"), ts.getInt("Z"));
            }
            if (c.contains("TaskSiteDim", 8)) {
                data.commissionTaskSiteDim = ResourceLocation.tryParse(c.getString("TaskSiteDim"));
            }
            // Missing ticks read as 0, which makes elapsed minutes 0 and means no virtual
            // expedition.
            data.commissionStartedAtTick = c.getLong("StartedAtTick");
            data.commissionLastProgressTick = c.getLong("LastProgressTick");
            data.commissionVirtualUntilTick = c.getLong("VirtualUntilTick");
            data.commissionShelved = c.getBoolean("Shelved");
        }
        return data;
    }

    /**
     * Writes into the given tag and returns that same tag. Nullable fields and empty lists are
     * left out, so load restores their defaults.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (lastPosition != null) {
            CompoundTag pos = new CompoundTag();
            pos.putInt("X", lastPosition.getX());
            pos.putInt("Y", lastPosition.getY());
            pos.putInt("Z", lastPosition.getZ());
            tag.put("LastPos", pos);
        }
        if (lastDimension != null) tag.putString("LastDim", lastDimension.toString());
        // The modes and the inventory are always written, so a reload keeps them even when they
        // are at their defaults.
        tag.putString("FollowMode", followMode.name());
        if (home != null) {
            CompoundTag homeTag = new CompoundTag();
            homeTag.putInt("X", home.getX());
            homeTag.putInt("Y", home.getY());
            homeTag.putInt("Z", home.getZ());
            tag.put("Home", homeTag);
        }
        if (homeDim != null) tag.putString("HomeDim", homeDim.toString());
        // An empty name is not written; load then leaves it as "".
        if (!characterName.isEmpty()) tag.putString("CharacterName", characterName);
        tag.putString("CombatMode", combatMode.name());
        tag.putString("BuildMode", buildMode.name());
        tag.putString("MarriageState", marriageState.name());
        // Persist an armed craft.
        if (craftIntentItem != null) {
            CompoundTag ci = new CompoundTag();
            ci.putString("Item", craftIntentItem);
            ci.putInt("Count", craftIntentCount);
            ci.putLong("ExpiresTick", craftIntentExpiresTick);
            ci.putString("Verb", craftIntentVerb);
            tag.put("CraftIntent", ci);
        }
        // Persist build undo history
        if (!buildUndo.isEmpty()) {
            ListTag undoTag = new ListTag();
            for (BuildUndoSnapshot snap : buildUndo) {
                undoTag.add(snap.save());
            }
            tag.put("BuildUndo", undoTag);
        }
        // Persist the accepted build.
        if (buildIntentBlueprintId != null) {
            CompoundTag bi = new CompoundTag();
            bi.putString("Blueprint", buildIntentBlueprintId);
            bi.putInt("Progress", buildIntentProgress);
            bi.putInt("OriginX", buildIntentOriginX);
            bi.putInt("OriginY", buildIntentOriginY);
            bi.putInt("OriginZ", buildIntentOriginZ);
            bi.putInt("Rotation", buildIntentRotation);
            bi.putBoolean("Survival", buildIntentSurvival);
            bi.putLong("ExpiresTick", buildIntentExpiresTick);
            tag.put("BuildIntent", bi);
        }
        tag.put("Inventory", inventory.serializeNBT(lookup));
        if (!stashedAccessories.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : stashedAccessories) list.add(s.save(lookup));
            tag.put("StashedAccessories", list);
        }
        if (!fedLedger.isEmpty()) {
            ListTag list = new ListTag();
            for (FedEntry e : fedLedger) {
                CompoundTag entry = new CompoundTag();
                entry.put("Item", e.snapshot.save(lookup));
                entry.putInt("Count", e.count);
                list.add(entry);
            }
            tag.put("FedLedger", list);
        }
        // This is the same test as hasCommission(). A job without a phase is not written, so it
        // does not come back after a reload.
        if (commissionKind != null && commissionPhase != null) {
            CompoundTag c = new CompoundTag();
            c.putString("Kind", commissionKind);
            // A null target is written as "", so after a reload it reads back as "" rather than
            // null.
            c.putString("Target", commissionTarget != null ? commissionTarget : "");
            c.putInt("Quota", commissionQuota);
            c.putInt("Collected", commissionCollected);
            c.putString("Phase", commissionPhase.name());
            if (commissionTaskSite != null) {
                CompoundTag ts = new CompoundTag();
                ts.putInt("X", commissionTaskSite.getX());
                ts.putInt("Y", commissionTaskSite.getY());
                ts.putInt("Z", commissionTaskSite.getZ());
                c.put("TaskSite", ts);
            }
            if (commissionTaskSiteDim != null) {
                c.putString("TaskSiteDim", commissionTaskSiteDim.toString());
            }
            c.putLong("StartedAtTick", commissionStartedAtTick);
            c.putLong("LastProgressTick", commissionLastProgressTick);
            c.putLong("VirtualUntilTick", commissionVirtualUntilTick);
            c.putBoolean("Shelved", commissionShelved);
            tag.put("Commission", c);
        }
        return tag;
    }

    public CompanionInventory getInventory() { return inventory; }

    /** Add accessories to the stash. */
    public void stashAccessories(List<ItemStack> stacks) {
        if (stacks.isEmpty()) return;
        stashedAccessories.addAll(stacks);
        setDirty();
    }

    /** Return and clear the stash. */
    public List<ItemStack> takeStashedAccessories() {
        // The empty case returns an immutable List.of(). Only a non-empty result is a mutable
        // list.
        if (stashedAccessories.isEmpty()) return List.of();
        // The stash is copied before clearing, so the caller keeps the items.
        List<ItemStack> out = new ArrayList<>(stashedAccessories);
        stashedAccessories.clear();
        setDirty();
        return out;
    }

    /**
     * Log one item she was fed. Aggregates by exact item and components so
     * repeated feeds of the same thing don't pile up as separate entries.
     */
    public void recordFed(ItemStack fedItem) {
        if (fedItem.isEmpty()) return;
        // The snapshot is a one-item copy, so later changes to the caller's stack do not reach the
        // ledger. The running total lives in FedEntry.count, not in the stack.
        ItemStack snapshot = fedItem.copyWithCount(1);
        for (FedEntry e : fedLedger) {
            if (ItemStack.isSameItemSameComponents(e.snapshot, snapshot)) {
                e.count++;
                setDirty();
                return;
            }
        }
        // Entries are appended and matches are updated in place, so index 0 is the first-recorded
        // entry and is the one evicted. Feeding an existing item again does not move it. For
        // example, with nine entries a tenth distinct item drops the first, even if that item was
        // fed most recently.
        if (fedLedger.size() >= FED_LEDGER_MAX) fedLedger.remove(0);
        fedLedger.add(new FedEntry(snapshot, 1));
        setDirty();
    }

    /** Does the fed ledger hold something matching a keyword? Read-only. */
    public boolean hasFedFood(@Nullable String keyword) {
        for (FedEntry e : fedLedger) {
            if (matchesFedKeyword(e.snapshot, keyword)) return true;
        }
        return false;
    }

    /** Hand over everything she was fed that matches a keyword, and remove it from the ledger. */
    public List<ItemStack> takeFedFood(@Nullable String keyword) {
        List<ItemStack> out = new ArrayList<>();
        Iterator<FedEntry> it = fedLedger.iterator();
        while (it.hasNext()) {
            FedEntry e = it.next();
            if (!matchesFedKeyword(e.snapshot, keyword)) continue;
            // Each entry comes back as one stack carrying the full fed total. For example, bread
            // fed three times returns a single stack of 3.
            out.add(e.snapshot.copyWithCount(e.count));
            it.remove();
        }
        // The entry is marked dirty only when something was actually removed.
        if (!out.isEmpty()) setDirty();
        return out;
    }

    private static boolean matchesFedKeyword(ItemStack stack, @Nullable String keyword) {
        // A null or empty keyword matches every entry, so takeFedFood(null) empties the whole
        // ledger.
        if (keyword == null || keyword.isEmpty()) return true;
        // Matching uses a substring of the registry path only, without the namespace. For example,
        // keyword "beef" matches both "beef" and "cooked_beef".
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.contains(keyword);
    }

    public BlockPos getLastPosition() { return lastPosition; }
    public ResourceLocation getLastDimension() { return lastDimension; }
    public void setLastKnownLocation(BlockPos pos, ResourceLocation dimension) {
        this.lastPosition = pos;
        this.lastDimension = dimension;
        setDirty();
    }

    public FollowMode getFollowMode() { return followMode; }
    public void setFollowMode(FollowMode mode) {
        this.followMode = mode;
        markInventoryDirty();
    }

    public BlockPos getHome() { return home; }
    public ResourceLocation getHomeDim() { return homeDim; }
    public void setHome(BlockPos pos, ResourceLocation dim) {
        this.home = pos;
        this.homeDim = dim;
        markInventoryDirty();
    }
    public void clearHome() {
        this.home = null;
        this.homeDim = null;
        markInventoryDirty();
    }

    /**
     * Same effect as setDirty(). Follow, home and commission changes are marked dirty the same way
     * as every other change.
     */
    public void markInventoryDirty() { setDirty(); }

    // ── Combat mode ────────────────────────────────────────────────────────

    public CombatMode getCombatMode() { return combatMode; }
    public void setCombatMode(CombatMode mode) {
        this.combatMode = mode;
        setDirty();
    }

    /** Her name, or "" if she hasn't chosen one yet. See {@link #getCharacterNameOrDefault}. */
    public String getCharacterName() { return characterName; }

    /** Her name, or {@link #UNNAMED} while she has none. */
    public String getCharacterNameOrDefault() {
        return characterName.isEmpty() ? UNNAMED : characterName;
    }

    public void setCharacterName(String name) {
        // Null is stored as "", so characterName is never null.
        this.characterName = name != null ? name : "";
        setDirty();
    }

    public MarriageState getMarriageState() { return marriageState; }
    public void setMarriageState(MarriageState state) {
        this.marriageState = state;
        setDirty();
    }

    // ── Build mode ─────────────────────────────────────────────────────────

    public BuildMode getBuildMode() { return buildMode; }
    public void setBuildMode(BuildMode mode) {
        this.buildMode = mode;
        setDirty();
    }

    // ── Build undo ─────────────────────────────────────────────────────────

    /** Push an undo snapshot, keeping at most 3 (oldest dropped). */
    public void pushBuildUndo(BuildUndoSnapshot snapshot) {
        buildUndo.add(snapshot);
        // A loop rather than a single removal, so the list is always trimmed back to three.
        while (buildUndo.size() > 3) {
            buildUndo.remove(0);
        }
        setDirty();
    }

    /** The newest snapshot without popping, or null if there is none. */
    public @Nullable BuildUndoSnapshot peekBuildUndo() {
        // The newest snapshot is last, matching pushBuildUndo's append.
        return buildUndo.isEmpty() ? null : buildUndo.get(buildUndo.size() - 1);
    }

    /** Pop the top snapshot for restoration. */
    public void popBuildUndo() {
        if (buildUndo.isEmpty()) return;
        buildUndo.remove(buildUndo.size() - 1);
        setDirty();
    }

    public int buildUndoCount() { return buildUndo.size(); }

    /** Clear all undo history. */
    public void clearBuildUndo() {
        if (buildUndo.isEmpty()) return;
        buildUndo.clear();
        setDirty();
    }

    /** An unmodifiable copy of the undo history, oldest first. */
    public List<BuildUndoSnapshot> buildUndoSnapshots() {
        return List.copyOf(buildUndo);
    }

    // ── The accepted build ─────────────────────────────────────────

    public boolean hasBuildIntent() { return buildIntentBlueprintId != null; }

    public @Nullable String getBuildIntentBlueprintId() { return buildIntentBlueprintId; }

    public int getBuildIntentProgress() { return buildIntentProgress; }

    /**
     * Rebuilt from the three stored ints. With no armed build this is 0, 0, 0.
     */
    public BlockPos getBuildIntentOrigin() {
        return new BlockPos(buildIntentOriginX, buildIntentOriginY, buildIntentOriginZ);
    }

    public int getBuildIntentRotation() { return buildIntentRotation; }

    public boolean isBuildIntentSurvival() { return buildIntentSurvival; }

    public long getBuildIntentExpiresTick() { return buildIntentExpiresTick; }

    /** Arm a build, or update an armed one. */
    public void setBuildIntent(String blueprintId, int progress,
                               BlockPos origin, int rotation, boolean survival,
                               long expiresTick) {
        this.buildIntentBlueprintId = blueprintId;
        this.buildIntentProgress = progress;
        this.buildIntentOriginX = origin.getX();
        this.buildIntentOriginY = origin.getY();
        this.buildIntentOriginZ = origin.getZ();
        this.buildIntentRotation = rotation;
        this.buildIntentSurvival = survival;
        this.buildIntentExpiresTick = expiresTick;
        setDirty();
    }

    public void clearBuildIntent() {
        this.buildIntentBlueprintId = null;
        this.buildIntentProgress = 0;
        this.buildIntentOriginX = 0;
        this.buildIntentOriginY = 0;
        this.buildIntentOriginZ = 0;
        this.buildIntentRotation = 0;
        this.buildIntentSurvival = false;
        this.buildIntentExpiresTick = 0;
        setDirty();
    }

    // ── Commission ───────────────────────────────────────────────────────

    public boolean hasCommission() { return commissionKind != null && commissionPhase != null; }
    /**
     * This checks the phase only. After clearCommission the phase is null, so this returns false.
     */
    public boolean isCommissionActive() { return commissionPhase == CommissionPhase.ACTIVE; }

    public @Nullable String getCommissionKind() { return commissionKind; }
    public @Nullable String getCommissionTarget() { return commissionTarget; }
    public int getCommissionQuota() { return commissionQuota; }
    public int getCommissionCollected() { return commissionCollected; }
    public @Nullable CommissionPhase getCommissionPhase() { return commissionPhase; }

    /** Where the current sub-task is performed; callers must check the dimension. */
    public @Nullable BlockPos getCommissionTaskSite() { return commissionTaskSite; }
    public @Nullable ResourceLocation getCommissionTaskSiteDim() { return commissionTaskSiteDim; }

    /** Accept a fresh job. The quota is clamped to 1..256. */
    public void startCommission(String kind, String target, int quota,
                                BlockPos taskSite, ResourceLocation taskSiteDim,
                                long currentGameTime) {
        this.commissionKind = kind;
        this.commissionTarget = target;
        // For example, 0 or a negative quota becomes 1, and 1000 becomes 256.
        this.commissionQuota = Math.min(Math.max(quota, 1), 256);
        this.commissionCollected = 0;
        this.commissionPhase = CommissionPhase.ACTIVE;
        this.commissionTaskSite = taskSite;
        this.commissionTaskSiteDim = taskSiteDim;
        // Both ticks start at acceptance, so elapsed time and the time since last progress are
        // measured from the moment the job is accepted.
        this.commissionStartedAtTick = currentGameTime;
        this.commissionLastProgressTick = currentGameTime;
        // A fresh job drops any expedition or shelving left over from the previous one.
        this.commissionVirtualUntilTick = 0;
        this.commissionShelved = false;
        markInventoryDirty();
    }

    /** Set the task phase to PAUSED or ACTIVE without clearing job data. */
    public void setCommissionPhase(CommissionPhase phase) {
        this.commissionPhase = phase;
        if (phase == CommissionPhase.ACTIVE) this.commissionShelved = false;
        markInventoryDirty();
    }

    /** Pause the job and mark it shelved, without clearing job data. */
    public void shelveCommission() {
        this.commissionPhase = CommissionPhase.PAUSED;
        this.commissionShelved = true;
        markInventoryDirty();
    }

    public boolean isCommissionShelved() {
        // Only shelveCommission sets the flag, so a plain setCommissionPhase(PAUSED) is not
        // shelved unless the flag was already set. ACTIVE, startCommission and clearCommission all
        // clear it.
        return hasCommission() && commissionPhase == CommissionPhase.PAUSED && commissionShelved;
    }

    /**
     * Set the task site to the entity's current position and dimension.
     * A position outside the build height leaves the old site in place.
     */
    public void setCommissionTaskSiteAt(Entity entity) {
        BlockPos pos = entity.blockPosition();
        // The old site and its dimension are both kept, so the position and dimension stay a
        // matching pair.
        if (entity.level().isOutsideBuildHeight(pos)) {
            ZallaBex.LOGGER.warn(
                    "[Commission] task site kept, {} is outside the world", pos);
            return;
        }
        commissionTaskSite = pos;
        // The dimension is updated together with the position, so getCommissionTaskSite always
        // refers to this dimension.
        commissionTaskSiteDim = entity.level().dimension().location();
        markInventoryDirty();
    }

    /** Record a delivery. Caps at quota. */
    public void addCommissionCollected(int amount) {
        // Collected never exceeds the quota. For example, quota 10, collected 8, adding 5 gives
        // 10.
        this.commissionCollected = Math.min(this.commissionCollected + amount, this.commissionQuota);
        markInventoryDirty();
    }

    /** Finish a job. All fields reset. Safe to call on an idle companion. */
    public void clearCommission() {
        this.commissionKind = null;
        this.commissionTarget = null;
        this.commissionQuota = 0;
        this.commissionCollected = 0;
        this.commissionPhase = null;
        this.commissionTaskSite = null;
        this.commissionTaskSiteDim = null;
        this.commissionStartedAtTick = 0;
        this.commissionLastProgressTick = 0;
        this.commissionVirtualUntilTick = 0;
        this.commissionShelved = false;
        markInventoryDirty();
    }

    public long getCommissionStartedAtTick() { return commissionStartedAtTick; }
    public long getCommissionLastProgressTick() { return commissionLastProgressTick; }
    /** True while she has a commission and a virtual expedition tick is set. */
    public boolean isOnVirtualExpedition() { return hasCommission() && commissionVirtualUntilTick > 0; }
    public long getCommissionVirtualUntilTick() { return commissionVirtualUntilTick; }
    /** Put her out on a virtual expedition, until this game-tick. Pass 0 to end it. */
    public void setCommissionVirtualUntilTick(long tick) {
        this.commissionVirtualUntilTick = tick;
        markInventoryDirty();
    }
    public void setCommissionStartedAtTick(long tick) { this.commissionStartedAtTick = tick; markInventoryDirty(); }
    public void setCommissionLastProgressTick(long tick) { this.commissionLastProgressTick = tick; markInventoryDirty(); }

    // ── Craft intent ──────────────────────────────────────────────────────

    public boolean hasCraftIntent() { return craftIntentItem != null; }
    public @Nullable String getCraftIntentItem() { return craftIntentItem; }
    public int getCraftIntentCount() { return craftIntentCount; }
    public long getCraftIntentExpiresTick() { return craftIntentExpiresTick; }
    /** The verb of the armed intent. */
    public String getCraftIntentVerb() { return craftIntentVerb; }

    /** Arm a craft of {@code count} {@code item}s, expiring at {@code expiresTick}. */
    public void setCraftIntent(String item, int count, long expiresTick) {
        setCraftIntent(INTENT_CRAFT, item, count, expiresTick);
    }

    /** Arm an intent with an explicit verb (craft or cook) — see {@link #INTENT_CRAFT}. Count is at least 1. */
    public void setCraftIntent(String verb, String item, int count, long expiresTick) {
        this.craftIntentVerb = verb;
        this.craftIntentItem = item;
        // For example, a count of 0 or -3 is stored as 1.
        this.craftIntentCount = Math.max(1, count);
        this.craftIntentExpiresTick = expiresTick;
        markInventoryDirty();
    }

    /** Disarm and reset the verb to {@link #INTENT_CRAFT}. */
    public void clearCraftIntent() {
        // Resetting the verb makes a disarmed intent read as INTENT_CRAFT.
        this.craftIntentVerb = INTENT_CRAFT;
        this.craftIntentItem = null;
        this.craftIntentCount = 0;
        this.craftIntentExpiresTick = 0;
        markInventoryDirty();
    }

    /**
     * Build the commission view of the current job, or null when there is none.
     * Elapsed time is in minutes of game time (1200 ticks each).
     */
    public @Nullable Models.Commission toCommissionDto(long currentGameTime) {
        if (!hasCommission()) return null;
        Models.Commission dto = new Models.Commission();
        dto.kind = commissionKind;
        dto.target = commissionTarget;
        dto.quota = commissionQuota;
        dto.collected = commissionCollected;
        dto.phase = commissionPhase != null ? commissionPhase.name() : "ACTIVE";
        dto.shelved = isCommissionShelved();
        dto.virtual = isOnVirtualExpedition();
        // A start tick of 0 counts as unset and gives 0. Integer division truncates: started at
        // 2400 and now 6000 gives 3600 / 1200 = 3 minutes.
        dto.elapsedMinutes = commissionStartedAtTick > 0
            ? (int) ((currentGameTime - commissionStartedAtTick) / 1200L)
            : 0;
        return dto;
    }
}
