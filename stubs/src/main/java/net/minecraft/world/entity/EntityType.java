// Stand-in for Minecraft's EntityType: an entity kind with its factory, category and size, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import org.jetbrains.annotations.Nullable;

/**
 * Minecraft's EntityType also holds fire immunity, spawn blocks, an update interval and feature
 * flags, none of which exist here.
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    // Vanilla mobs the mod names by type only spawn nothing (createNothing); the hostile ones below have classes.
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = register("arrow",
            Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Mob> BLAZE = register("blaze", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.6F, 1.8F));
    public static final EntityType<Mob> CAVE_SPIDER = register("cave_spider", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.7F, 0.5F));
    public static final EntityType<Mob> CHICKEN = register("chicken", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = register("cow",
            Builder.<net.minecraft.world.entity.animal.Cow>of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<net.minecraft.world.entity.monster.Creeper> CREEPER = register("creeper",
            Builder.<net.minecraft.world.entity.monster.Creeper>of(net.minecraft.world.entity.monster.Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = register("enderman",
            Builder.<net.minecraft.world.entity.monster.EnderMan>of(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket",
            Builder.<net.minecraft.world.entity.projectile.FireworkRocketEntity>of(net.minecraft.world.entity.projectile.FireworkRocketEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Mob> GHAST = register("ghast", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(4.0F, 4.0F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Mob> PHANTOM = register("phantom", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.9F, 0.5F));
    public static final EntityType<Mob> PIG = register("pig", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.9F, 0.9F));
    /**
     * Minecraft's player type also sets a client tracking range of 32 and an update interval of 2;
     * here it keeps the builder's default range of 5.
     */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F).ridingOffset(-0.6F).noSave().noSummon());
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> POTION = register("potion",
            Builder.<net.minecraft.world.entity.projectile.ThrownPotion>of(net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Mob> RABBIT = register("rabbit", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<Mob> SHEEP = register("sheep", Builder.<Mob>createNothing(MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = register("skeleton",
            Builder.<net.minecraft.world.entity.monster.Skeleton>of(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Mob> SLIME = register("slime", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.52F, 0.52F));
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = register("spider",
            Builder.<net.minecraft.world.entity.monster.Spider>of(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F));
    public static final EntityType<Mob> SQUID = register("squid", Builder.<Mob>createNothing(MobCategory.WATER_CREATURE).sized(0.8F, 0.8F));
    public static final EntityType<Mob> WITHER_SKELETON = register("wither_skeleton", Builder.<Mob>createNothing(MobCategory.MONSTER).sized(0.7F, 2.4F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = register("zombie",
            Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final boolean serialize;
    private final boolean summon;
    /**
     * Stored but never read here, while Minecraft exposes it through clientTrackingRange().
     */
    private final int clientTrackingRange;
    private final EntityDimensions dimensions;
    @Nullable
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
                      EntityDimensions dimensions, int clientTrackingRange) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, builder.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    @Nullable
    public T create(Level level) {
        // Minecraft first returns null when the type's feature flags are not enabled in the level;
        // this always calls the factory.
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public boolean canSummon() {
        return summon;
    }

    public boolean canSerialize() {
        return serialize;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this).is(tag);
    }

    @Nullable
    @Override
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private int clientTrackingRange = 5;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private final EntityAttachments.Builder attachments = EntityAttachments.builder();

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        // The rider's vehicle point sits -offset above its feet, so a negative offset seats it lower.
        public Builder<T> ridingOffset(float offset) {
            attachments.attach(EntityAttachment.VEHICLE, 0.0F, -offset, 0.0F);
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public EntityType<T> build(String id) {
            // The id is ignored here; Minecraft uses it for serialised types to look up a
            // data-fixer type.
            EntityDimensions dims = dimensions.withAttachments(attachments.build(dimensions.width(), dimensions.height()));
            return new EntityType<>(factory, category, serialize, summon, dims, clientTrackingRange);
        }
    }
}
