package com.zallabex.companion;

import com.zallabex.ZallaBex;
import com.zallabex.building.BuildUndoSnapshot;
import com.zallabex.building.SiteBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The world's ledger: one companion book per owner, stored in one file.
 * <p>
 * It also remembers who has claimed a book, the save's world id and the boxes
 * the companion has built in every dimension.
 * <p>
 * A save still holding the older single-companion file is imported once: that
 * companion waits, unclaimed, for the first new owner allowed to adopt it, and
 * its built sites are carried over.
 */
public class CompanionLedger extends SavedData {

    /** A finished box: dimension plus the box where it stands. */
    public record BuiltSite(ResourceLocation dim, SiteBox box) {}
    /**
     * Name of the ledger's file in the overworld data storage.
     */
    private static final String DATA_NAME = "zallabex_companions";
    /** The single-companion predecessor: read once, imported as the unclaimed companion. */
    private static final String LEGACY_NAME = "zallabex_companion";

    private static final SavedData.Factory<CompanionLedger> FACTORY =
            new Factory<>(CompanionLedger::new, CompanionLedger::load);

    /**
     * Insertion order is kept, so saves and owners() list owners in the order their books were
     * made.
     */
    private final Map<UUID, CompanionData> books = new LinkedHashMap<>();
    /** Everyone who has claimed - joined at least once. */
    private final Set<UUID> claimed = new LinkedHashSet<>();
    /** Companion imported from the legacy file, waiting for an owner. */
    @Nullable
    private CompanionData unclaimed;
    /**
     * Saved with the ledger, so the legacy file is looked for only once per save.
     */
    private boolean legacyChecked;
    /**
     * An empty string means no id has been minted yet.
     */
    private String worldId = "";
    /** Boxes the companion has built, any dimension. */
    private final List<BuiltSite> builtSites = new ArrayList<>();

    public static CompanionLedger get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one ledger.
        CompanionLedger ledger = server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
        if (!ledger.legacyChecked) {
            ledger.importLegacy(server);
        }
        return ledger;
    }

    // Books.

    /** This person's companion record, created and attached on first ask. */
    public CompanionData book(UUID owner) {
        // Asking creates the book; has() is the way to test without creating one.
        CompanionData book = books.get(owner);
        if (book == null) {
            book = new CompanionData();
            book.attach(this);
            books.put(owner, book);
            setDirty();
        }
        return book;
    }

    public boolean has(UUID owner) {
        return books.containsKey(owner);
    }

    public Collection<UUID> owners() {
        // A snapshot, so creating books later does not touch a list a caller holds.
        return List.copyOf(books.keySet());
    }

    // Claims.

    public boolean hasUnclaimed() {
        return unclaimed != null;
    }

    /**
     * Records that the owner has joined. If adoption is allowed, an imported
     * companion is waiting and the owner has never claimed before, that companion
     * becomes their book, replacing any book opened earlier. Otherwise the owner
     * gets their own book, created if needed.
     */
    public CompanionData claim(UUID owner, String who, boolean mayAdopt) {
        // Adoption happens once: the imported book moves to this owner and unclaimed is cleared.
        // Any earlier book of theirs is replaced and lost.
        if (mayAdopt && unclaimed != null && !claimed.contains(owner)) {
            CompanionData book = unclaimed;
            unclaimed = null;
            CompanionData page = books.put(owner, book);
            claimed.add(owner);
            setDirty();
            ZallaBex.LOGGER.info("[Ledger] {} claimed the companion of this save{}: hug your lover",
                    who, page != null ? " (in place of a blank book opened before the Hello)" : "");
            return book;
        }
        // A repeat claim changes nothing and does not mark the ledger dirty.
        if (claimed.add(owner)) {
            setDirty();
        }
        return book(owner);
    }

    /** Forget one owner entirely: their current book (if any), and the claim. */
    public void drop(UUID owner) {
        // Neither the unclaimed companion nor the built sites are touched.
        boolean had = books.remove(owner) != null;
        if (claimed.remove(owner) || had) {
            setDirty();
        }
    }

    // World identity.

    /** The save's ID (12 hex, minted the first time anything asks). */
    public String worldId() {
        if (worldId.isEmpty()) {
            // The first 12 hex digits of a random UUID, e.g. "3f2a9c1e-7b40-4..." gives
            // "3f2a9c1e7b40". All 48 of those bits come before the version digit, so all are
            // random.
            worldId = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            setDirty();
        }
        return worldId;
    }

    // Built sites.

    public void addBuiltSite(ResourceLocation dim, SiteBox box) {
        BuiltSite site = new BuiltSite(dim, box);
        // Duplicates are found by record equality of dim and box, so adding the same site twice is
        // a no-op.
        if (builtSites.contains(site)) {
            return;
        }
        builtSites.add(site);
        setDirty();
    }

    public void removeBuiltSite(ResourceLocation dim, SiteBox box) {
        if (builtSites.remove(new BuiltSite(dim, box))) {
            setDirty();
        }
    }

    public List<SiteBox> builtSitesIn(ResourceLocation dim) {
        List<SiteBox> boxes = new ArrayList<>();
        for (BuiltSite site : builtSites) {
            if (site.dim().equals(dim)) {
                boxes.add(site.box());
            }
        }
        return boxes;
    }

    public int builtSiteCount() {
        return builtSites.size();
    }

    // Persistence.

    public static CompanionLedger load(CompoundTag tag, HolderLookup.Provider lookup) {
        CompanionLedger ledger = new CompanionLedger();
        // Missing keys read back as false, "" or an empty list, so an empty tag loads as a fresh
        // ledger.
        ledger.legacyChecked = tag.getBoolean("LegacyChecked");
        ledger.worldId = tag.getString("WorldId");
        for (Tag t : tag.getList("Books", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            // Entries without an owner are dropped on load.
            if (!entry.hasUUID("Owner")) {
                continue;
            }
            CompanionData book = CompanionData.load(entry.getCompound("Data"), lookup);
            book.attach(ledger);
            ledger.books.put(entry.getUUID("Owner"), book);
        }
        // Claims are stored as int-array UUIDs, matching NbtUtils.createUUID in save.
        for (Tag t : tag.getList("Claimed", Tag.TAG_INT_ARRAY)) {
            ledger.claimed.add(NbtUtils.loadUUID(t));
        }
        if (tag.contains("Unclaimed", Tag.TAG_COMPOUND)) {
            ledger.unclaimed = CompanionData.load(tag.getCompound("Unclaimed"), lookup);
            ledger.unclaimed.attach(ledger);
        }
        readSites(tag, ledger.builtSites);
        return ledger;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putBoolean("LegacyChecked", legacyChecked);
        // Left out while unminted; on load getString then returns "" and an id is minted on first
        // ask.
        if (!worldId.isEmpty()) {
            tag.putString("WorldId", worldId);
        }
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompanionData> e : books.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", e.getKey());
            entry.put("Data", e.getValue().save(new CompoundTag(), lookup));
            list.add(entry);
        }
        tag.put("Books", list);
        ListTag owners = new ListTag();
        for (UUID owner : claimed) {
            owners.add(NbtUtils.createUUID(owner));
        }
        tag.put("Claimed", owners);
        if (unclaimed != null) {
            tag.put("Unclaimed", unclaimed.save(new CompoundTag(), lookup));
        }
        tag.put("BuiltSites", writeSites(builtSites));
        return tag;
    }

    // Built sites, shared by the load and the migration.

    private static void readSites(CompoundTag tag, List<BuiltSite> into) {
        for (Tag t : tag.getList("BuiltSites", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) t;
            // Sites whose dimension does not parse are skipped, and missing coordinates read as 0.
            ResourceLocation dim = ResourceLocation.tryParse(s.getString("Dim"));
            if (dim == null) {
                continue;
            }
            into.add(new BuiltSite(dim, new SiteBox(
                    s.getInt("X1"), s.getInt("Y1"), s.getInt("Z1"),
                    s.getInt("X2"), s.getInt("Y2"), s.getInt("Z2"))));
        }
    }

    private static ListTag writeSites(List<BuiltSite> sites) {
        ListTag list = new ListTag();
        for (BuiltSite site : sites) {
            CompoundTag s = new CompoundTag();
            s.putString("Dim", site.dim().toString());
            // X1/Y1/Z1 hold the minimum corner and X2/Y2/Z2 the maximum.
            s.putInt("X1", site.box().minX());
            s.putInt("Y1", site.box().minY());
            s.putInt("Z1", site.box().minZ());
            s.putInt("X2", site.box().maxX());
            s.putInt("Y2", site.box().maxY());
            s.putInt("Z2", site.box().maxZ());
            list.add(s);
        }
        return list;
    }

    // Legacy migration.

    /** Raw holder - the legacy file is read in its own shape, not the ledger's. */
    private static final class LegacyFile extends SavedData {
        final CompoundTag tag;
        LegacyFile(CompoundTag tag) {
            this.tag = tag;
        }
        @Override
        public CompoundTag save(CompoundTag out, HolderLookup.Provider lookup) {
            // Writes the legacy tag back exactly as it was read.
            return tag.copy();
        }
    }

    private static final SavedData.Factory<LegacyFile> LEGACY_FACTORY =
            new Factory<>(() -> new LegacyFile(new CompoundTag()), (tag, lookup) -> new LegacyFile(tag));

    private void importLegacy(MinecraftServer server) {
        // Flagged and marked dirty before the lookup, so a save with no legacy file is not
        // searched again.
        legacyChecked = true;
        setDirty();
        // get() does not create anything; it returns null when the file is absent.
        LegacyFile old = server.overworld().getDataStorage().get(LEGACY_FACTORY, LEGACY_NAME);
        if (old == null) {
            return;
        }
        CompoundTag tag = old.tag;
        // The legacy file's whole tag is in CompanionData's own shape.
        CompanionData book = CompanionData.load(tag, server.registryAccess());
        book.attach(this);
        unclaimed = book;
        // The legacy id replaces this ledger's; if it had none, "" is stored and a new id is
        // minted later.
        worldId = tag.getString("WorldId");
        // Take the legacy site list if there is one; otherwise rebuild it from the
        // book's build undo snapshots.
        if (tag.contains("BuiltSites", Tag.TAG_LIST)) {
            // Appended to whatever sites are already listed.
            readSites(tag, builtSites);
        } else {
            for (BuildUndoSnapshot snap : book.buildUndoSnapshots()) {
                builtSites.add(new BuiltSite(snap.dimension().location(), snap.box()));
            }
        }
        ZallaBex.LOGGER.info(
                "[Ledger] read the companion of this save from {}.dat: waiting for an owner ({} built sites)",
                LEGACY_NAME, builtSites.size());
    }
}
