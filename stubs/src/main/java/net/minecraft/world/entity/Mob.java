// Stand-in for Minecraft's Mob: an AI-driven living entity with goals, navigation, controls, target and gear.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector;
    protected final GoalSelector targetSelector;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final List<ItemStack> handItems = new ArrayList<>(List.of(ItemStack.EMPTY, ItemStack.EMPTY));
    private final List<ItemStack> armorItems = new ArrayList<>(List.of(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY));
    @Nullable
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.goalSelector = new GoalSelector();
        this.targetSelector = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    protected void registerGoals() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getHeadRotSpeed() {
        return 10;
    }

    // ---- target ----

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    // Listeners may swap the new target or cancel the change.
    public void setTarget(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    // Mobs that may despawn and are far from every player are discarded.
    public void checkDespawn() {
        Entity nearest = level().getNearestPlayer(this, -1.0);
        // Unlike Minecraft, peaceful difficulty, persistence and the random despawn of idle mobs
        // are ignored; only the fixed 128-block distance is tested.
        if (nearest != null && removeWhenFarAway(nearest.distanceToSqr(this)) && nearest.distanceToSqr(this) > 128.0 * 128.0) {
            discard();
        }
    }

    // ---- attack and interaction ----

    public boolean doHurtTarget(Entity target) {
        // Only the raw ATTACK_DAMAGE value is dealt; Minecraft's Mob also adds weapon enchantment
        // bonuses and knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurt(damageSources().mobAttack(this), damage);
        if (hurt) {
            setLastHurtMob(target);
        }
        return hurt;
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Unlike Minecraft, leash and spawn-egg handling is skipped, so a live mob goes straight
        // to mobInteract.
        if (!isAlive()) {
            return InteractionResult.PASS;
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- equipment ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems.get(slot.getIndex());
            case HUMANOID_ARMOR -> armorItems.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armorItems.set(slot.getIndex(), stack);
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        // Always RIGHT here, where Minecraft's Mob gives LEFT for a left-handed mob.
        return HumanoidArm.RIGHT;
    }

    // ---- ticking ----

    // Senses, target goals, goals, then path, move, look and jump controls, as the server runs a mob.
    @Override
    protected void serverAiStep() {
        // Both selectors tick fully every step; Minecraft does so every other tick, so
        // adjustedTickDelay waits pass twice as fast here.
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }
}
