// Stand-in for Minecraft's Items: the vanilla items the mod names, plus a block item for every other vanilla block.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item TORCH = register("torch",
            new StandingAndWallBlockItem(Blocks.TORCH, Blocks.WALL_TORCH, new Item.Properties(), Direction.DOWN));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    /**
     * In the game filled buckets are their own item classes that place fluid or, for milk, clear
     * effects; here they are plain items keeping only the remainder and stack size.
     */
    public static final Item WATER_BUCKET = register("water_bucket",
            new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket",
            new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item MILK_BUCKET = register("milk_bucket",
            new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties().food(food(1, 0.1F))));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(food(1, 0.1F))));
    public static final Item CARROT = register("carrot",
            new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties().food(food(3, 0.6F))));
    public static final Item POTATO = register("potato",
            new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties().food(food(1, 0.3F))));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds",
            new ItemNameBlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties().food(food(1, 0.6F))));
    public static final Item SPLASH_POTION = register("splash_potion",
            new Item(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS,
                    new PotionContents(Optional.empty(), Optional.empty(), List.of()))));
    public static final Item FIREWORK_ROCKET = register("firework_rocket",
            new Item(new Item.Properties().component(DataComponents.FIREWORKS, new Fireworks(1, List.of()))));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON,
            new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1F))));

    // The breakfasts she brings after a night, with their food values.
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties().food(food(8, 0.8F))));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(food(8, 0.8F))));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties().food(food(6, 0.6F))));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties().food(food(6, 0.8F))));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(food(6, 0.8F))));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().food(food(5, 0.6F))));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().food(food(8, 0.3F))));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1).food(food(6, 0.6F))));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F))));
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item(new Item.Properties().food(food(2, 0.1F))));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(food(6, 1.2F))));
    /**
     * The game's honey bottle is its own item class that leaves a glass bottle behind; here it is
     * a plain item with no remainder.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().stacksTo(16).food(food(6, 0.1F))));
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().stacksTo(1).food(food(10, 0.6F))));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", new Item(new Item.Properties().stacksTo(1).food(food(6, 0.6F))));

    // Mining, hunting and crafting.
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new PickaxeItem(Tiers.WOOD,
            new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.WOOD, 1.0F, -2.8F))));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3F))));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));

    // A record for the jukebox.
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1)));

    static {
        // Every vanilla block without an item of its own gets a plain block item under its id, as in the game.
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Unlike the game, which gives no item to technical blocks such as water, lava or
            // fire, this loop registers one for every block not already in Item.BY_BLOCK or the
            // item registry.
            if (block != Blocks.AIR && id != null && "minecraft".equals(id.getNamespace())
                    && !Item.BY_BLOCK.containsKey(block) && !BuiltInRegistries.ITEM.containsKey(id)) {
                Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
            }
        }
    }

    /**
     * Builds only nutrition and saturation, so no food carries effects: pufferfish and rotten
     * flesh give none of the poison or hunger they give in the game.
     */
    private static FoodProperties food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build();
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }
}
