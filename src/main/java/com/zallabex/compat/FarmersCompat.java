package com.zallabex.compat;

import com.zallabex.ZallaBex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Farmer's Delight cookery stations plus their feasts, resolved by name at runtime.
 * A feast is a placed block with a servings integer.
 */
public final class FarmersCompat {
        /**
         * Static members only; never instantiated.
         */
        private FarmersCompat() {}

        public static final String MOD_ID = "farmersdelight";

        // ---- the Cooking Pot ----------------------------------------------------------------

        /** Number of input slots; they are slots 0 to 5. */
        public static final int POT_INPUT_SLOTS = 6;

        /**
         * The output slot is 8, apart from the inputs 0 to 5. The input loops stop at
         * POT_INPUT_SLOTS, so this slot is only read by potHasOutput and potTakeOutput.
         */
        private static final int POT_OUTPUT_SLOT = 8;

        /**
         * Package prefix for every class looked up by name below.
         */
        private static final String BASE = "vectorwing.farmersdelight.common.";

        /** Blocks that can heat a station placed on them. */
        private static final TagKey<Block> HEAT_SOURCES = TagKey.create(Registries.BLOCK,
                        ResourceLocation.fromNamespaceAndPath(MOD_ID, "heat_sources"));

        private static Class<?> potClass;
        private static Method potInventory, potHeated, potMeal, potContainer, potServe;
        private static Class<?> potRecipeClass;
        private static Method potRecipeContainer, potRecipeTime;

        /** Looks up the cooking pot block entity and its recipe class. */
        static void resolvePot() throws Exception {
                potClass = Class.forName(BASE + "block.entity.CookingPotBlockEntity");
                potInventory = potClass.getMethod("getInventory");
                potHeated = potClass.getMethod("isHeated");
                potMeal = potClass.getMethod("getMeal");
                potContainer = potClass.getMethod("getContainer");
                potServe = potClass.getMethod("useHeldItemOnMeal", ItemStack.class);
                potRecipeClass = Class.forName(BASE + "crafting.CookingPotRecipe");
                potRecipeContainer = potRecipeClass.getMethod("getOutputContainer");
                potRecipeTime = potRecipeClass.getMethod("getCookTime");
        }

        // ---- the Cutting Board --------------------------------------------------------------

        private static Class<?> boardClass;
        private static Method boardAdd, boardCut, boardIsEmpty, boardRemove;
        private static Class<?> boardRecipeClass;
        private static Method boardRecipeTool;
        private static Item knifeItem;

        /** Looks up the cutting board and its recipe class, and also resolves the iron knife,
         * failing if it is not registered. */
        static void resolveBoard() throws Exception {
                boardClass = Class.forName(BASE + "block.entity.CuttingBoardBlockEntity");
                boardAdd = boardClass.getMethod("addItem", ItemStack.class);
                boardCut = boardClass.getMethod("processStoredItemUsingTool", ItemStack.class, Player.class);
                boardIsEmpty = boardClass.getMethod("isEmpty");
                boardRemove = boardClass.getMethod("removeItem");
                boardRecipeClass = Class.forName(BASE + "crafting.CuttingBoardRecipe");
                boardRecipeTool = boardRecipeClass.getMethod("getTool");
                // This registry returns air for an unknown id rather than null, so the check
                // compares against air.
                knifeItem = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "iron_knife"));
                // A missing knife fails the whole board lookup rather than leaving knifeItem as
                // air.
                if (knifeItem == Items.AIR) {
                        throw new IllegalStateException("item " + MOD_ID + ":iron_knife is not registered");
                }
        }

        // ---- the Stove ----------------------------------------------------------------------

        private static Class<?> stoveClass;
        private static Method stoveIsEmpty, stoveRecipe, stovePlace, stoveDropAll, stoveCovered;

        /** Looks up the stove block entity and the stove block's covered-top check. */
        static void resolveStove() throws Exception {
                stoveClass = Class.forName(BASE + "block.entity.AbstractStoveBlockEntity");
                stoveIsEmpty = stoveClass.getMethod("isEmpty");
                stoveRecipe = stoveClass.getMethod("getCookingRecipe", ItemStack.class);
                stovePlace = stoveClass.getMethod("placeFood", Entity.class, ItemStack.class, RecipeHolder.class);
                stoveDropAll = stoveClass.getMethod("dropAllItems");
                stoveCovered = Class.forName(BASE + "block.AbstractStoveBlock")
                                .getMethod("isStoveTopCovered", Level.class, BlockPos.class, BlockState.class);
        }

        // ---- the Skillet --------------------------------------------------------------------

        private static Class<?> skilletClass;
        private static Method skilletHeated, skilletHasFood, skilletAdd, skilletRemove, skilletTime;
        private static Item skilletItem;

        /** Looks up the skillet block entity and the skillet cooking time. */
        static void resolveSkillet() throws Exception {
                skilletClass = Class.forName(BASE + "block.entity.SkilletBlockEntity");
                skilletHeated = skilletClass.getMethod("isHeated");
                skilletHasFood = skilletClass.getMethod("hasStoredStack");
                skilletAdd = skilletClass.getMethod("addItemToCook", ItemStack.class, Player.class);
                skilletRemove = skilletClass.getMethod("removeItem");
                resolveSkilletTime();
        }

        /** Hand cooking needs only the cooking time and the skillet item, not a block entity. */
        static void resolveHandSkillet() throws Exception {
                // Only the time and the item are resolved here. The skillet block entity methods
                // stay unset.
                resolveSkilletTime();
                skilletItem = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "skillet"));
                // A missing skillet fails hand cooking rather than leaving skilletItem as air.
                if (skilletItem == Items.AIR) {
                        throw new IllegalStateException("item " + MOD_ID + ":skillet is not registered");
                }
        }

        /**
         * Shared by resolveSkillet and resolveHandSkillet, so either path alone can compute
         * skillet times.
         */
        private static void resolveSkilletTime() throws Exception {
                skilletTime = Class.forName(BASE + "block.SkilletBlock").getMethod("getSkilletCookingTime",
                                int.class, int.class);
        }

        // ---- recipes ------------------------------------------------------------------------

        /** Which station a recipe belongs to, or null for any other recipe. */
        @Nullable
        static CookeryCompat.Station stationOf(Recipe<?> recipe) {
                // works is checked first because potRecipeClass stays null until resolvePot has
                // run, and isInstance on it would throw.
                if (CookeryCompat.works(CookeryCompat.Station.COOKING_POT)
                                && potRecipeClass.isInstance(recipe)) {
                        return CookeryCompat.Station.COOKING_POT;
                }
                if (CookeryCompat.works(CookeryCompat.Station.CUTTING_BOARD)
                                && boardRecipeClass.isInstance(recipe)) {
                        return CookeryCompat.Station.CUTTING_BOARD;
                }
                return null;
        }

        /** The container a pot recipe's meal is served in, or an empty ingredient when it has none. */
        static Ingredient potCarrier(Recipe<?> recipe) throws ReflectiveOperationException {
                ItemStack container = (ItemStack) potRecipeContainer.invoke(recipe);
                // A recipe whose container is an empty stack gets Ingredient.EMPTY, not an
                // ingredient of air.
                return container.isEmpty() ? Ingredient.EMPTY : Ingredient.of(container);
        }

        static int potCookTime(Recipe<?> recipe) throws ReflectiveOperationException {
                // The boxed result is cast and unboxed; a non-integer result throws.
                return (int) potRecipeTime.invoke(recipe);
        }

        static boolean cutsWithKnife(Recipe<?> recipe) throws ReflectiveOperationException {
                // A fresh iron knife stack is tested against the recipe's tool ingredient. Only
                // recipes that accept this knife pass.
                return ((Ingredient) boardRecipeTool.invoke(recipe)).test(new ItemStack(knifeItem));
        }

        // ---- the pot as a block entity ------------------------------------------------------

        /** Whether the block entity is a cooking pot. */
        static boolean isPot(BlockEntity be) {
                // potClass is null until resolvePot has run, so call this only once the pot
                // station works.
                return potClass.isInstance(be);
        }

        /** Whether the pot reports itself heated. */
        public static boolean potHeated(BlockEntity pot) {
                // A failed call returns no Boolean, and TRUE.equals turns that into false.
                return Boolean.TRUE.equals(CookeryCompat.call(potHeated, pot));
        }

        /** Whether the block under pos is a heat source that can be lit. */
        public static boolean canLightUnder(Level level, BlockPos pos) {
                BlockState below = level.getBlockState(pos.below());
                return below.is(HEAT_SOURCES) && CookeryCompat.canLight(below);
        }

        @Nullable
        private static IItemHandler potSlots(BlockEntity pot) {
                // A failed call or a result that is not an item handler gives null. Every caller
                // treats null as unreadable.
                return CookeryCompat.call(potInventory, pot) instanceof IItemHandler slots ? slots : null;
        }

        /** Whether every pot slot is empty; false when the inventory cannot be read. */
        public static boolean potIsEmpty(BlockEntity pot) {
                IItemHandler slots = potSlots(pot);
                // An unreadable inventory counts as not empty, so an unknown pot is never treated
                // as free to fill.
                if (slots == null) return false;
                for (int slot = 0; slot < slots.getSlots(); slot++) {
                        if (!slots.getStackInSlot(slot).isEmpty()) return false;
                }
                return true;
        }

        /** Inserts the stack into an input slot only if all of it fits. */
        public static boolean potAdd(BlockEntity pot, int slot, ItemStack stack) {
                IItemHandler slots = potSlots(pot);
                if (slots == null || slot < 0 || slot >= POT_INPUT_SLOTS) return false;
                // Simulate first so a stack that only partly fits is not split. On a partial fit
                // nothing is inserted and the caller keeps the whole stack.
                if (!slots.insertItem(slot, stack, true).isEmpty()) return false;
                // The remainder is ignored because the simulation already showed the whole stack
                // fits.
                slots.insertItem(slot, stack, false);
                return true;
        }

        public static List<ItemStack> potTakeInputs(BlockEntity pot) {
                List<ItemStack> out = new ArrayList<>();
                IItemHandler slots = potSlots(pot);
                if (slots == null) return out;
                for (int slot = 0; slot < POT_INPUT_SLOTS; slot++) {
                        // Asking for the slot limit takes the whole stack in one call, and the
                        // items really leave the pot. Empty slots are skipped, so the list holds
                        // only non-empty stacks. The list is empty when the inventory cannot be
                        // read.
                        ItemStack taken = slots.extractItem(slot, slots.getSlotLimit(slot), false);
                        if (!taken.isEmpty()) out.add(taken);
                }
                return out;
        }

        public static ItemStack potMeal(BlockEntity pot) {
                // A failed call gives an empty stack, never null.
                return CookeryCompat.call(potMeal, pot) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        }

        /** The container the current meal is served in. */
        public static ItemStack potContainer(BlockEntity pot) {
                return CookeryCompat.call(potContainer, pot) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        }

        /** Serves the meal using the held item and returns the result. */
        public static ItemStack potServe(BlockEntity pot, ItemStack held) {
                return CookeryCompat.call(potServe, pot, held) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        }

        /** Whether any of the first {@code slots} input slots is empty; true when the inventory
         * cannot be read. */
        public static boolean potRanOut(BlockEntity pot, int slots) {
                IItemHandler all = potSlots(pot);
                // An unreadable inventory counts as run out, the opposite default to potIsEmpty.
                if (all == null) return true;
                // The count is capped at POT_INPUT_SLOTS. A count of 0 or less checks nothing and
                // returns false.
                for (int slot = 0; slot < slots && slot < POT_INPUT_SLOTS; slot++) {
                        if (all.getStackInSlot(slot).isEmpty()) return true;
                }
                return false;
        }

        /** Whether the output slot holds anything. */
        public static boolean potHasOutput(BlockEntity pot) {
                IItemHandler slots = potSlots(pot);
                return slots != null && !slots.getStackInSlot(POT_OUTPUT_SLOT).isEmpty();
        }

        public static ItemStack potTakeOutput(BlockEntity pot) {
                IItemHandler slots = potSlots(pot);
                // The whole output stack is removed, up to the slot limit.
                return slots == null ? ItemStack.EMPTY
                                : slots.extractItem(POT_OUTPUT_SLOT, slots.getSlotLimit(POT_OUTPUT_SLOT), false);
        }

        // ---- the Cutting Board as a block entity --------------------------------------------

        /** Whether the block entity is a cutting board. */
        static boolean isBoard(BlockEntity be) {
                // boardClass is null until resolveBoard has run, so call this only once the
                // cutting board works.
                return boardClass.isInstance(be);
        }

        public static boolean boardIsEmpty(BlockEntity board) {
                return Boolean.TRUE.equals(CookeryCompat.call(boardIsEmpty, board));
        }

        /** Places the stack on the board and returns what was not taken. */
        public static ItemStack boardAdd(BlockEntity board, ItemStack stack) {
                // When the call fails, the whole input stack comes back as the rest, meaning
                // nothing was taken.
                return CookeryCompat.call(boardAdd, board, stack) instanceof ItemStack rest ? rest : stack;
        }

        /** Processes the stored item with the given tool, with no player. */
        public static boolean boardCut(BlockEntity board, ItemStack knife) {
                // The player argument is null; the method was looked up with a Player parameter.
                return Boolean.TRUE.equals(CookeryCompat.call(boardCut, board, knife, null));
        }

        public static ItemStack boardRemove(BlockEntity board) {
                return CookeryCompat.call(boardRemove, board) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        }

        /** A new iron knife, or empty when the cutting board is unavailable. */
        public static ItemStack newKnife() {
                // knifeItem is only set once resolveBoard has succeeded, hence the works check.
                return CookeryCompat.works(CookeryCompat.Station.CUTTING_BOARD) ? new ItemStack(knifeItem)
                                : ItemStack.EMPTY;
        }

        // ---- the Stove and the Skillet as block entities ------------------------------------

        /** Whether the block entity is a stove whose top is not covered. */
        static boolean isOpenStove(BlockEntity be) {
                // The covered check is a static method, hence the null target. Only an explicit
                // FALSE counts as open, so a failed call is treated as covered. A block entity
                // with no level is never open.
                return stoveClass.isInstance(be) && be.getLevel() != null
                                && Boolean.FALSE.equals(CookeryCompat.call(stoveCovered, null,
                                                be.getLevel(), be.getBlockPos(), be.getBlockState()));
        }

        public static boolean stoveIsEmpty(BlockEntity stove) {
                return Boolean.TRUE.equals(CookeryCompat.call(stoveIsEmpty, stove));
        }

        /** Places the stack on the stove if the stove has a cooking recipe for it. */
        public static boolean stovePlace(BlockEntity stove, Entity by, ItemStack stack) {
                // The stove returns an Optional recipe. When it is empty, nothing is placed and
                // false is returned. Otherwise its content is the RecipeHolder that placeFood
                // expects.
                if (CookeryCompat.call(stoveRecipe, stove, stack) instanceof Optional<?> recipe && !recipe.isEmpty()) {
                        return Boolean.TRUE.equals(CookeryCompat.call(stovePlace, stove, by, stack, recipe.get()));
                }
                return false;
        }

        /** Drops every item on the stove. */
        public static void stoveDropAll(BlockEntity stove) {
                CookeryCompat.call(stoveDropAll, stove);
        }

        /** Whether the block entity is a skillet that is not waterlogged. */
        static boolean isDrySkillet(BlockEntity be) {
                if (!skilletClass.isInstance(be)) return false;
                BlockState state = be.getBlockState();
                // A skillet state with no waterlogged property counts as dry.
                return !state.hasProperty(BlockStateProperties.WATERLOGGED)
                                || !state.getValue(BlockStateProperties.WATERLOGGED);
        }

        public static boolean skilletHeated(BlockEntity skillet) {
                return Boolean.TRUE.equals(CookeryCompat.call(skilletHeated, skillet));
        }

        public static boolean skilletHasFood(BlockEntity skillet) {
                return Boolean.TRUE.equals(CookeryCompat.call(skilletHasFood, skillet));
        }

        /** Adds the stack to cook, with no player, and returns what was not taken. */
        public static ItemStack skilletAdd(BlockEntity skillet, ItemStack stack) {
                return CookeryCompat.call(skilletAdd, skillet, stack, null) instanceof ItemStack rest ? rest : stack;
        }

        /** Removes the stored stack. */
        public static ItemStack skilletRemove(BlockEntity skillet) {
                return CookeryCompat.call(skilletRemove, skillet) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        }

        /** The skillet cooking time for a recipe that takes campfireTicks on a campfire; falls back
         * to campfireTicks when it cannot be read. */
        static int skilletTime(int campfireTicks) {
                // A static call with 0 as the second argument. When it fails, the campfire time is
                // used unchanged, for example 600 ticks stays 600.
                return CookeryCompat.call(skilletTime, null, campfireTicks, 0) instanceof Integer ticks ? ticks
                                : campfireTicks;
        }

        /** Whether the block is a heat source hearth with nothing solid above it. */
        static boolean isOpenFire(Level level, BlockPos pos, BlockState state) {
                if (!state.is(HEAT_SOURCES) || !CookeryCompat.isHearth(state)) return false;
                BlockPos above = pos.above();
                // An empty collision shape above means nothing solid rests on the fire.
                return level.getBlockState(above).getCollisionShape(level, above).isEmpty();
        }

        /** A new skillet, or empty when hand skillet cooking is unavailable. */
        public static ItemStack newSkillet() {
                // skilletItem is only set once resolveHandSkillet has succeeded, hence the works
                // check.
                return CookeryCompat.works(CookeryCompat.Station.HAND_SKILLET) ? new ItemStack(skilletItem)
                                : ItemStack.EMPTY;
        }

        /** Plays a Farmer's Delight sound by path; an unknown path plays nothing. */
        public static void playSound(Level level, BlockPos pos, String path, float volume) {
                SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(
                                ResourceLocation.fromNamespaceAndPath(MOD_ID, path));
                // This registry gives null for an unknown id, so an unknown path stays silent.
                if (sound != null) level.playSound(null, pos, sound, SoundSource.BLOCKS, volume, 1.0F);
        }

        // ---- feasts -------------------------------------------------------------------------

        private static Boolean feasts;
        private static Class<?> feastClass;
        private static Method feastServingsProperty, feastServingItem;
        private static Field feastLeftovers;

        /** Whether the Farmer's Delight feast block could be resolved; checked once. */
        public static boolean feastsAvailable() {
                if (feasts == null) {
                        // The flag is set to false before trying, so a failed or absent lookup is
                        // cached and never retried.
                        feasts = false;
                        if (ModList.get().isLoaded(MOD_ID)) {
                                try {
                                        feastClass = Class.forName(BASE + "block.FeastBlock");
                                        feastServingsProperty = feastClass.getMethod("getServingsProperty");
                                        feastServingItem = feastClass.getMethod("getServingItem", BlockState.class);
                                        // getField only finds a public field.
                                        feastLeftovers = feastClass.getField("hasLeftovers");
                                        feasts = true;
                                } catch (Exception e) {
                                        ZallaBex.LOGGER.warn("[Whispers][cookery] feasts did not match this "
                                                        + "build's API and are off: {}", e.toString());
                                }
                        }
                }
                return feasts;
        }

        @Nullable
        private static IntegerProperty servingsProperty(BlockState state) {
                // feastsAvailable comes first so feastClass is set before isInstance uses it.
                if (!feastsAvailable() || !feastClass.isInstance(state.getBlock())) return null;
                // The property must also exist on this particular state, or getValue would throw.
                return CookeryCompat.call(feastServingsProperty, state.getBlock()) instanceof IntegerProperty property
                                && state.hasProperty(property) ? property : null;
        }

        /** Portions on this block, or -1 when it is not a feast at all. */
        public static int feastServings(BlockState state) {
                IntegerProperty servings = servingsProperty(state);
                // -1 keeps non-feasts apart from a feast with 0 servings left.
                return servings == null ? -1 : state.getValue(servings);
        }

        /** The item one portion serves, empty when the block is not a feast or has no servings left. */
        public static ItemStack feastServing(BlockState state) {
                // Zero or less covers both a non-feast (-1) and an emptied feast (0).
                if (feastServings(state) <= 0) return ItemStack.EMPTY;
                return CookeryCompat.call(feastServingItem, state.getBlock(), state) instanceof ItemStack stack
                                ? stack : ItemStack.EMPTY;
        }

        /** Spends one portion and returns the item it serves, or empty when none can be taken. */
        public static ItemStack feastTake(Level level, BlockPos pos) {
                BlockState state = level.getBlockState(pos);
                IntegerProperty servings = servingsProperty(state);
                // feastServing is already empty at 0 servings, so left below never drops under 0.
                // For example, 4 servings become 3, and 1 becomes 0.
                ItemStack serving = feastServing(state);
                if (servings == null || serving.isEmpty()) {
                        return ItemStack.EMPTY;
                }
                int left = state.getValue(servings) - 1;
                // Flag 3 notifies neighbours and sends the change to clients. The new count is
                // stored even when the block is destroyed just after.
                level.setBlock(pos, state.setValue(servings, left), 3);
                // Leftovers are read from the block of the state before the update, which is the
                // same block.
                if (left == 0 && !leavesLeftovers(state.getBlock())) {
                        // An emptied feast without leftovers is removed.
                        level.destroyBlock(pos, true);
                }
                SoundEvent taken = BuiltInRegistries.SOUND_EVENT.get(
                                ResourceLocation.fromNamespaceAndPath(MOD_ID, "block.food.take_portion"));
                // If the take_portion sound is not registered, the generic armour-equip sound
                // plays instead.
                level.playSound(null, pos, taken != null ? taken
                                : SoundEvents.ARMOR_EQUIP_GENERIC.value(), SoundSource.BLOCKS, 1.0F, 1.0F);
                return serving;
        }

        private static boolean leavesLeftovers(Block feast) {
                try {
                        // hasLeftovers is read as an instance field of the feast block.
                        return feastLeftovers.getBoolean(feast);
                } catch (ReflectiveOperationException | RuntimeException e) {
                        // Assume leftovers so the block is not destroyed.
                        ZallaBex.LOGGER.warn("[Whispers][cookery] could not read hasLeftovers: {}",
                                        e.toString());
                        // Assuming leftovers keeps the emptied block in place rather than
                        // destroying it.
                        return true;
                }
        }
}
