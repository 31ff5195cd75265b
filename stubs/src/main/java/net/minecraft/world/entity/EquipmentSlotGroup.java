// Stand-in for Minecraft's EquipmentSlotGroup: which equipment slots an item modifier applies in.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Only MAINHAND; Minecraft defines more groups.
     */
    MAINHAND(EquipmentSlot.MAINHAND);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) {
        this.slot = slot;
    }

    public boolean test(EquipmentSlot slot) {
        return this.slot == slot;
    }
}
