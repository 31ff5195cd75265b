package com.zallabex.building;

import com.zallabex.ZallaBex;
import com.zallabex.companion.CompanionData;
import com.zallabex.companion.CompanionLedger;
import com.zallabex.entity.WhispersEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Enough state to put a built site back as it was.
 *
 * <p>Covers the bounding box of the captured positions; only the captured
 * positions hold a state, the rest of the box stays {@code null}.
 *
 * <p>The blocks are palette-packed when saved. Block entities are stored
 * sparsely, one {@code saveWithoutMetadata} tag per position.
 */
public final class BuildUndoSnapshot {

	/** Maximum number of undo snapshots kept. */
	public static final int MAX_SNAPSHOTS = 3;

	/** Packed marker for "nothing was captured here" (palette slots are never negative). */
	private static final int UNCAPTURED = -1;

	private final ResourceKey<Level> dimension;
	private final BlockPos min;
	private final int dx, dy, dz;
	/** One slot per box position, {@code null} where nothing was captured. */
	private final BlockState[] states;
	/** Block-entity NBT, sparse: slot index to tag. */
	private final Map<Integer, CompoundTag> blockEntities;
	/** Id of the blueprint the job built. */
	private final String blueprintId;

	/** Memoised {@link #save} - {@code null} until the snapshot has been written. */
	@Nullable
	private CompoundTag cachedTag;

	private BuildUndoSnapshot(ResourceKey<Level> dimension, BlockPos min, int dx, int dy, int dz,
							  BlockState[] states, Map<Integer, CompoundTag> blockEntities, String blueprintId) {
		this.dimension = dimension;
		this.min = min;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.states = states;
		this.blockEntities = blockEntities;
		this.blueprintId = blueprintId;
	}

	/**
	 * The layout is y outermost, then x, then z. Example with dx=3, dz=2: (x=1, y=1, z=1) maps to
	 * (1*3+1)*2+1 = 9. Saved Data arrays and block-entity keys depend on this order, so changing
	 * it misplaces every stored snapshot.
	 */
	private int index(int x, int y, int z) {
		return (y * dx + x) * dz + z;
	}

	public String blueprintId() {
		return blueprintId;
	}

	public ResourceKey<Level> dimension() {
		return dimension;
	}

	/** The box this snapshot can put back - what gets cleared from the ledger. */
	public SiteBox box() {
		return SiteBox.ofSize(min.getX(), min.getY(), min.getZ(), dx, dy, dz);
	}

	// ------------------------------------------------------------------
	// Capture
	// ------------------------------------------------------------------

	/**
	 * Snapshot the given positions and push it onto the companion's undo stack.
	 */
	public static void capture(WhispersEntity mob, ServerLevel level, List<BlockPos> positions, String blueprintId) {
		level.getServer();

		// An empty list pushes nothing, and the undo stack is left as it was.
		if (positions.isEmpty()) {
			ZallaBex.LOGGER.warn("[BuildUndo] capture called with no positions \u2014 nothing to undo later");
			return;
		}
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (BlockPos pos : positions) {
			minX = Math.min(minX, pos.getX());
			maxX = Math.max(maxX, pos.getX());
			minY = Math.min(minY, pos.getY());
			maxY = Math.max(maxY, pos.getY());
			minZ = Math.min(minZ, pos.getZ());
			maxZ = Math.max(maxZ, pos.getZ());
		}
		BlockPos min = new BlockPos(minX, minY, minZ);
		// Extents are inclusive: x from 4 to 6 gives dx = 3. Every listed position then falls
		// inside the box.
		int dx = maxX - minX + 1, dy = maxY - minY + 1, dz = maxZ - minZ + 1;

		BlockState[] states = new BlockState[dx * dy * dz];
		Map<Integer, CompoundTag> blockEntities = new HashMap<>();
		BuildUndoSnapshot snapshot =
				new BuildUndoSnapshot(level.dimension(), min, dx, dy, dz, states, blockEntities, blueprintId);

		// This reads the world as it is now, so it has to run before the build changes those
		// blocks. A duplicate position only rewrites its slot with the same state.
		for (BlockPos pos : positions) {
			int idx = snapshot.index(pos.getX() - minX, pos.getY() - minY, pos.getZ() - minZ);
			states[idx] = level.getBlockState(pos);
			BlockEntity be = level.getBlockEntity(pos);
			if (be != null) {
				// Block entities are keyed by box slot, not by position, to match the index layout
				// that save and load use.
				blockEntities.put(idx, be.saveWithoutMetadata(level.registryAccess()));
			}
		}
		CompanionData.of(mob).pushBuildUndo(snapshot);
		ZallaBex.LOGGER.info("[BuildUndo] captured {} positions in {} for '{}'",
				positions.size(), level.dimension().location(), blueprintId);
	}

	// ------------------------------------------------------------------
	// Restore
	// ------------------------------------------------------------------

	/**
	 * Undo the owner's most recent build: blocks back, site off the ledger.
	 *
	 * @return {@code true} if something was restored
	 */
	public static boolean restoreLatest(MinecraftServer server, UUID owner) {
		CompanionData data = CompanionData.of(server, owner);
		// Peek, not pop: the snapshot leaves the stack only once it has been dealt with.
		BuildUndoSnapshot snapshot = data.peekBuildUndo();
		if (snapshot == null) {
			return false;
		}
		ServerLevel level = server.getLevel(snapshot.dimension);
		if (level == null) {
			// dimension gone \u2014 nothing to put back; drop the snapshot
			ZallaBex.LOGGER.warn("[BuildUndo] dimension {} is gone \u2014 dropping the snapshot",
					snapshot.dimension.location());
			// The snapshot is dropped so an unloadable dimension cannot hold every older undo
			// behind it.
			data.popBuildUndo();
			return false;
		}
		snapshot.restoreInto(level);
		// off the stack and off the ledger
		data.popBuildUndo();
		// This clears the whole bounding box from the ledger, including positions inside it that
		// were never captured.
		CompanionLedger.get(server).removeBuiltSite(snapshot.dimension.location(), snapshot.box());
		return true;
	}

	private void restoreInto(ServerLevel level) {
		// Pass 1, top down: clear every captured position.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Clearing runs top down so blocks resting on or hanging from others go before their
		// support. Only captured slots are touched; uncaptured ones inside the box keep whatever
		// the world has.
		for (int y = dy - 1; y >= 0; y--) {
			for (int x = 0; x < dx; x++) {
				for (int z = 0; z < dz; z++) {
					if (states[index(x, y, z)] != null) {
						pos.set(min.getX() + x, min.getY() + y, min.getZ() + z);
						level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
					}
				}
			}
		}
		// Pass 2, bottom up: put back the captured non-air states and their block entities.
		int restored = 0;
		// Restoring runs bottom up so each support is back before what rests on it. Air slots are
		// skipped because pass 1 already left them as air.
		for (int y = 0; y < dy; y++) {
			for (int x = 0; x < dx; x++) {
				for (int z = 0; z < dz; z++) {
					int idx = index(x, y, z);
					BlockState state = states[idx];
					if (state == null || state.isAir()) {
						continue;
					}
					pos.set(min.getX() + x, min.getY() + y, min.getZ() + z);
					// 3 = notify neighbours + send to clients
					level.setBlock(pos, state, 3);
					CompoundTag nbt = blockEntities.get(idx);
					if (nbt != null) {
						// The block entity is read after setBlock, which creates it. If the
						// restored block has none, the saved tag is ignored.
						BlockEntity be = level.getBlockEntity(pos);
						if (be != null) {
							be.loadWithComponents(nbt, level.registryAccess());
							be.setChanged();
						}
					}
					restored++;
				}
			}
		}
		ZallaBex.LOGGER.info("[BuildUndo] restored {} blocks of '{}' in {}",
				restored, blueprintId, dimension.location());
	}

	// ------------------------------------------------------------------
	// State - held by {@link CompanionData}, not here
	// ------------------------------------------------------------------

	/**
	 * Whether the owner has anything left to undo.
	 *
	 * @param server the game server
	 * @param owner  player UUID
	 * @return true when at least one snapshot is queued
	 */
	public static boolean hasSnapshot(MinecraftServer server, UUID owner) {
		return CompanionData.of(server, owner).buildUndoCount() > 0;
	}

	/**
	 * How many builds the owner can still take back.
	 *
	 * @param server the game server
	 * @param owner  player UUID
	 * @return the snapshot count
	 */
	public static int count(MinecraftServer server, UUID owner) {
		return CompanionData.of(server, owner).buildUndoCount();
	}

	// ------------------------------------------------------------------
	// Persistence
	// ------------------------------------------------------------------

	/**
	 * Write the snapshot to NBT.
	 *
	 * <p>The tag is memoised after the first call.
	 *
	 * @return the tag; callers must not mutate it
	 */
	public CompoundTag save() {
		// The memo is never cleared, so it stays right only while states and blockEntities are not
		// changed after capture.
		if (cachedTag != null) {
			return cachedTag;
		}
		CompoundTag tag = new CompoundTag();
		tag.putString("Dim", dimension.location().toString());
		tag.putInt("X", min.getX());
		tag.putInt("Y", min.getY());
		tag.putInt("Z", min.getZ());
		tag.putInt("DX", dx);
		tag.putInt("DY", dy);
		tag.putInt("DZ", dz);
		tag.putString("Blueprint", blueprintId);

		// palette: identical block states share a slot
		List<BlockState> palette = new ArrayList<>();
		// Slots are numbered in first-seen order. Example: states [stone, null, stone, dirt] save
		// Palette [stone, dirt] and Data [0, -1, 0, 1].
		Map<BlockState, Integer> slots = new HashMap<>();
		int[] data = new int[states.length];
		for (int i = 0; i < states.length; i++) {
			BlockState state = states[i];
			if (state == null) {
				data[i] = UNCAPTURED;
				continue;
			}
			Integer slot = slots.get(state);
			if (slot == null) {
				slot = palette.size();
				palette.add(state);
				slots.put(state, slot);
			}
			data[i] = slot;
		}
		ListTag paletteTag = new ListTag();
		for (BlockState state : palette) {
			paletteTag.add(NbtUtils.writeBlockState(state));
		}
		tag.put("Palette", paletteTag);
		tag.putIntArray("Data", data);

		// The key is left out when there are no block entities; load reads a missing list as
		// empty.
		if (!blockEntities.isEmpty()) {
			ListTag beTag = new ListTag();
			for (Map.Entry<Integer, CompoundTag> entry : blockEntities.entrySet()) {
				CompoundTag one = new CompoundTag();
				one.putInt("I", entry.getKey());
				one.put("Nbt", entry.getValue());
				beTag.add(one);
			}
			tag.put("BlockEntities", beTag);
		}
		cachedTag = tag;
		return tag;
	}

	/**
	 * Read a snapshot back; {@code null} when the tag is unusable.
	 *
	 * @param tag    the saved tag
	 * @param lookup registry lookup for block-state palettes
	 * @return the snapshot, or {@code null} on bad data
	 */
	@Nullable
	public static BuildUndoSnapshot load(CompoundTag tag, HolderLookup.Provider lookup) {
		ResourceLocation dimId = ResourceLocation.tryParse(tag.getString("Dim"));
		if (dimId == null) {
			ZallaBex.LOGGER.warn("[BuildUndo] snapshot has an unreadable dimension id \u2014 dropped");
			return null;
		}
		// Missing keys read as 0, which fails the size check below. Data must hold exactly one
		// slot per box position.
		int dx = tag.getInt("DX"), dy = tag.getInt("DY"), dz = tag.getInt("DZ");
		int volume = dx * dy * dz;
		int[] data = tag.getIntArray("Data");
		if (dx <= 0 || dy <= 0 || dz <= 0 || data.length != volume) {
			ZallaBex.LOGGER.warn("[BuildUndo] snapshot dimensions {}x{}x{} do not match {} slots \u2014 dropped",
					dx, dy, dz, data.length);
			return null;
		}

		HolderGetter<Block> blocks = lookup.lookupOrThrow(Registries.BLOCK);
		ListTag paletteTag = tag.getList("Palette", Tag.TAG_COMPOUND);
		BlockState[] palette = new BlockState[paletteTag.size()];
		for (int i = 0; i < paletteTag.size(); i++) {
			palette[i] = NbtUtils.readBlockState(blocks, paletteTag.getCompound(i));
		}
		BlockState[] states = new BlockState[volume];
		for (int i = 0; i < volume; i++) {
			int slot = data[i];
			if (slot >= 0 && slot < palette.length) {
				states[i] = palette[slot];
			}
			// an out-of-range slot leaves the position uncaptured
		}
		Map<Integer, CompoundTag> blockEntities = new HashMap<>();
		ListTag beTag = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
		for (int i = 0; i < beTag.size(); i++) {
			CompoundTag one = beTag.getCompound(i);
			// "I" is the box slot index written by save.
			blockEntities.put(one.getInt("I"), one.getCompound("Nbt"));
		}
		return new BuildUndoSnapshot(ResourceKey.create(Registries.DIMENSION, dimId),
				new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z")),
				dx, dy, dz, states, blockEntities, tag.getString("Blueprint"));
	}
}
