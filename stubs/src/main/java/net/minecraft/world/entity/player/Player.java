// Stand-in for Minecraft's Player: a living entity with a profile, inventory, hunger and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    @Nullable
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    /**
     * Lacks the attack speed, luck and interaction-range attributes that Minecraft's player also
     * gets.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    public abstract boolean isCreative();

    // Creative players take only damage that bypasses invulnerability (/kill, the void).
    @Override
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(source)
                || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public java.util.OptionalInt openMenu(@Nullable MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) {
                    inventory.items.set(inventory.selected, stack);
                } else {
                    inventory.offhand.set(0, stack);
                }
            }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /**
     * Always right here; Minecraft reads the main arm from the player's synced data, which the
     * client setting can make left.
     */
    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public ItemStack eat(Level level, ItemStack food, FoodProperties props) {
        foodData.eat(props);
        return super.eat(level, food, props);
    }

    // The pose follows the sneak key every tick (a sleeper keeps lying).
    @Override
    public void tick() {
        super.tick();
        if (!isSleeping()) {
            setPose(isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
        }
    }

    // Items lying within reach of a living, non-spectating player are picked up.
    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && isAlive() && !isSpectator()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0), e -> !e.isRemoved())) {
                item.playerTouch(this);
            }
        }
    }

    // Throws the stack from eye height along the look direction.
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setThrower(this);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        level().addFreshEntity(item);
        return item;
    }
}
