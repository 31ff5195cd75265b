// Stand-in for Minecraft's NbtAccounter: counts the bytes read from NBT against a quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) {
            // This stub throws a plain RuntimeException, where Minecraft throws its
            // NbtAccounterException subclass.
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }
}
