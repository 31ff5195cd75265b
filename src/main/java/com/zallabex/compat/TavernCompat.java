package com.zallabex.compat;

import com.zallabex.ZallaBex;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Reflective bridge to the tavern mod's pressing tub, barrel, shaker and tap.
 */
public final class TavernCompat {
	public static final String MOD_ID = "kaleidoscope_tavern";

	/** Juice the tub is filled to. */
	public static final int TUB_FULL = 1000;
	/** Buckets of a non-water fluid that a barrel recipe takes. */
	public static final int BARREL_BUCKETS = 4;
	public static final int BARREL_PORTIONS = 16;
	/** Brew level stamped on a drink so the shaker takes it. */
	private static final int MIXING_LEVEL = 4;

	private static final String BASE = "com.github.ysbbbbbb.kaleidoscopetavern.";
	private static final ResourceLocation BREW_LEVEL = ResourceLocation.fromNamespaceAndPath(MOD_ID, "brew_level");

	private static Class<?> tubClass;
	private static Method tubItems;
	private static Method tubTank;
	private static Method tubAdd;
	private static Method tubTake;
	private static Class<?> tubRecipeClass;
	private static Method tubRecipeAmount;

	private static Class<?> barrelClass;
	private static Method barrelIsOpen;
	private static Method barrelOpen;
	private static Method barrelClose;
	private static Method barrelAddFluid;
	private static Method barrelAdd;
	private static Method barrelLevel;
	private static Method barrelOutput;
	private static Method barrelSlots;
	private static Method barrelTank;
	private static Class<?> barrelRecipeClass;
	private static Method barrelRecipeFluid;
	private static Method barrelRecipeTime;

	private static Class<?> shakerClass;
	private static Method shakerAdd;
	private static Method shakerStorage;
	private static Method shakerResult;
	private static Class<?> shakerRecipeClass;
	private static Method shakerMixed;
	private static Class<?> drinkItemClass;
	private static Method drinkFitsShaker;
	private static Item shakerItem;
	private static Block glassBlock;

	private static Boolean taps;
	private static Block barrelBlock;
	private static Block tapBlock;
	private static Block bottleBlock;
	private static Method barrelCanTap;
	private static Method tapUse;

	private TavernCompat() {}

	static void resolveTub() throws Exception {
		var api = Class.forName(BASE + "api.blockentity.IPressingTub");
		tubClass = Class.forName(BASE + "blockentity.brew.PressingTubBlockEntity");
		tubItems = api.getMethod("getItems");
		tubTank = api.getMethod("getFluid");
		tubAdd = api.getMethod("addIngredient", ItemStack.class);
		tubTake = api.getMethod("getResult", LivingEntity.class, ItemStack.class);
		tubRecipeClass = Class.forName(BASE + "crafting.recipe.PressingTubRecipe");
		tubRecipeAmount = tubRecipeClass.getMethod("getFluidAmount");
	}

	static void resolveBarrel() throws Exception {
		var api = Class.forName(BASE + "api.blockentity.IBarrel");
		barrelClass = Class.forName(BASE + "blockentity.brew.BarrelBlockEntity");
		barrelIsOpen = api.getMethod("isOpen");
		barrelOpen = api.getMethod("openLid", LivingEntity.class);
		barrelClose = api.getMethod("closeLid", LivingEntity.class);
		barrelAddFluid = api.getMethod("addFluid", LivingEntity.class, ItemStack.class);
		barrelAdd = api.getMethod("addIngredient", LivingEntity.class, ItemStack.class);
		barrelLevel = api.getMethod("getBrewLevel");
		barrelOutput = api.getMethod("getOutput");
		barrelSlots = api.getMethod("getIngredient");
		barrelTank = api.getMethod("getFluid");
		barrelRecipeClass = Class.forName(BASE + "crafting.recipe.BarrelRecipe");
		barrelRecipeFluid = barrelRecipeClass.getMethod("fluid");
		barrelRecipeTime = barrelRecipeClass.getMethod("unitTime");
	}

	static void resolveShaker() throws Exception {
		var api = Class.forName(BASE + "api.blockentity.IShaker");
		shakerClass = Class.forName(BASE + "blockentity.mixology.ShakerBlockEntity");
		shakerAdd = api.getMethod("addIngredient", ItemStack.class, LivingEntity.class);
		shakerStorage = shakerClass.getMethod("getStorage");
		shakerResult = shakerClass.getMethod("getResult");
		shakerRecipeClass = Class.forName(BASE + "crafting.recipe.ShakerRecipe");
		shakerMixed = Class.forName(BASE + "item.ShakerItem").getMethod("getResult", ItemStack.class);
		drinkItemClass = Class.forName(BASE + "item.BottleBlockItem");
		drinkFitsShaker = drinkItemClass.getMethod("isValidForShaker", ItemStack.class);
		shakerItem = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "shaker"));
		// The item registry answers an unknown id with AIR instead of null. Throwing here makes
		// resolveShaker fail rather than leave a useless item.
		if (shakerItem == Items.AIR) {
			throw new IllegalStateException("item " + MOD_ID + ":shaker is not registered");
		}
		glassBlock = block("empty_glassware");
	}

	// --- recipes --------------------------------------------------------------------------------

	/** Which of the tavern's stations a recipe belongs to, or null. Gated on the station working. */
	@Nullable
	static CookeryCompat.Station stationOf(Recipe<?> recipe) {
		// Each station's works() is tested before its recipe class, so a station that is off never
		// reaches that class field.
		if (CookeryCompat.works(CookeryCompat.Station.TUB) && tubRecipeClass.isInstance(recipe)) {
			return CookeryCompat.Station.TUB;
		}
		if (CookeryCompat.works(CookeryCompat.Station.BARREL) && barrelRecipeClass.isInstance(recipe)) {
			return CookeryCompat.Station.BARREL;
		}
		if (CookeryCompat.works(CookeryCompat.Station.SHAKER) && shakerRecipeClass.isInstance(recipe)) {
			return CookeryCompat.Station.SHAKER;
		}
		return null;
	}

	/**
	 * A barrel recipe as a Dish: buckets of its fluid among the ingredients, or a water bucket as the
	 * liquid. Null for a recipe without a bucketable fluid or with lava.
	 */
	@Nullable
	static CookeryCompat.Dish barrelDish(ResourceLocation id, Recipe<?> recipe, ItemStack result, List<Ingredient> dry)
			throws ReflectiveOperationException {
		// getBucket gives AIR for a fluid that has no bucket. Such a recipe, like a lava one,
		// yields no Dish.
		var bucket = ((Fluid) barrelRecipeFluid.invoke(recipe)).getBucket();
		if (bucket == Items.AIR || bucket == Items.LAVA_BUCKET) {
			return null;
		}
		boolean water = bucket == Items.WATER_BUCKET;
		List<Ingredient> all = new ArrayList<>();
		// Water is handed over as the liquid stack and adds no ingredients. Any other fluid
		// becomes BARREL_BUCKETS bucket ingredients ahead of the dry ones, and that count goes
		// into the strokes slot.
		if (!water) {
			all.addAll(Collections.nCopies(BARREL_BUCKETS, Ingredient.of(bucket)));
		}
		all.addAll(dry);
		// The result is cut to one item, so the Dish describes a single drink whatever count the
		// recipe gives.
		return new CookeryCompat.Dish(CookeryCompat.Station.BARREL, id, result.copyWithCount(1), List.copyOf(all),
				Ingredient.EMPTY, (Integer) barrelRecipeTime.invoke(recipe), water ? 0 : BARREL_BUCKETS,
				false, water ? new ItemStack(bucket) : ItemStack.EMPTY);
	}

	/** Juice a tub makes from one fruit; a recipe that makes none is refused. */
	static int juicePerFruit(Recipe<?> recipe) throws ReflectiveOperationException {
		int each = (Integer) tubRecipeAmount.invoke(recipe);
		if (each <= 0) {
			throw new IllegalStateException("a pressing recipe that gives no juice");
		}
		return each;
	}

	/** Fruits needed to fill an empty tub, rounded up. */
	static int fruitPerBucket(int juicePerFruit) {
		// Ceiling division, so a part-filled last fruit still counts. With 300 juice per fruit,
		// (1000 + 299) / 300 = 4 fruits, which makes 1200. The divisor is never zero here because
		// juicePerFruit refuses amounts of zero or less.
		return (TUB_FULL + juicePerFruit - 1) / juicePerFruit;
	}

	// --- pressing tub ---------------------------------------------------------------------------

	static boolean isTub(BlockEntity be) {
		return tubClass.isInstance(be);
	}

	/** Not tilted, not waterlogged, and with two free blocks above. */
	static boolean tubStands(Level level, BlockPos pos, BlockState state) {
		// Not every tub state has a tilt flag. A null flag counts as upright.
		var tilt = CookeryCompat.flag(state, "tilt");
		if (tilt != null && state.getValue(tilt)) {
			return false;
		}
		// Any fluid in the block state means the tub is waterlogged and is refused.
		if (!state.getFluidState().isEmpty()) {
			return false;
		}
		BlockPos above = pos.above();
		// Both blocks above must have empty collision shapes; a solid block at either height
		// refuses the tub.
		return level.getBlockState(above).getCollisionShape(level, above).isEmpty()
				&& level.getBlockState(above.above()).getCollisionShape(level, above.above()).isEmpty();
	}

	public static ItemStack tubFruit(BlockEntity tub) {
		// Anything other than an item handler, including a failed call, reads as an empty tub.
		// Slot 0 is copied so callers can't change the tub's stack.
		return CookeryCompat.call(tubItems, tub) instanceof IItemHandler items
				? items.getStackInSlot(0).copy() : ItemStack.EMPTY;
	}

	private static FluidStack tubFluid(BlockEntity tub) {
		return CookeryCompat.call(tubTank, tub) instanceof IFluidHandler tank
				? tank.getFluidInTank(0) : FluidStack.EMPTY;
	}

	public static int tubJuice(BlockEntity tub) {
		return tubFluid(tub).getAmount();
	}

	/** The bucket item of the juice in the tub, or AIR when there is none. */
	public static Item tubJuiceBucket(BlockEntity tub) {
		var fluid = tubFluid(tub);
		return fluid.isEmpty() ? Items.AIR : fluid.getFluid().getBucket();
	}

	public static boolean tubAdd(BlockEntity tub, ItemStack stack) {
		return Boolean.TRUE.equals(CookeryCompat.call(tubAdd, tub, stack));
	}

	/** Take the juice back out with an empty bucket, through the tub's own method. */
	public static boolean tubScoop(BlockEntity tub, LivingEntity user) {
		return Boolean.TRUE.equals(CookeryCompat.call(tubTake, tub, user, new ItemStack(Items.BUCKET)));
	}

	/**
	 * Why this fruit must not be added, or null when it may: a different juice in the tub, or
	 * different fruit already lying in it.
	 */
	@Nullable
	public static String tubInTheWay(BlockEntity tub, Item juiceBucket, @Nullable Ingredient fruit) {
		// An empty tub accepts any juice. Only juice already present can block a different one.
		if (tubJuice(tub) > 0 && tubJuiceBucket(tub) != juiceBucket) {
			return "another juice";
		}
		var lying = tubFruit(tub);
		// A null fruit ingredient lets any fruit lying in the tub pass.
		if (!lying.isEmpty() && fruit != null && !fruit.test(lying)) {
			return "other fruit";
		}
		return null;
	}

	/** Fruits still wanted to fill the tub to TUB_FULL; never negative. */
	private static int fruitToFill(BlockEntity tub, int each) {
		// Clamped at 0 so a tub already holding 1000 or more asks for no fruit. With 700 juice and
		// 250 per fruit, (300 + 249) / 250 = 2.
		return (Math.max(0, TUB_FULL - tubJuice(tub)) + each - 1) / each;
	}

	public static int tubShortOf(BlockEntity tub, int each) {
		return Math.max(0, fruitToFill(tub, each) - tubFruit(tub).getCount());
	}

	/**
	 * Scale a pressing Dish to the tub in front of us, counting the juice and fruit already in it.
	 * Null when the block is no tub, the dish has no fruit, or something else is in the way.
	 */
	@Nullable
	public static CookeryCompat.Dish tubDishAt(CookeryCompat.Dish dish, BlockEntity tub) {
		if (!(isTub(tub) && !dish.ingredients().isEmpty())) {
			return null;
		}
		Ingredient fruit = dish.ingredients().get(0);
		// The dish's result item is compared against the bucket of the juice in the tub.
		if (tubInTheWay(tub, dish.result().getItem(), fruit) != null) {
			return null;
		}
		// fruit still needed to fill the tub, plus the fruit of the later rounds, less what already lies in it
		int later = (dish.rounds() - 1) * dish.strokes();
		// dish.time() is the per-fruit juice amount here and is the divisor in fruitToFill. With 3
		// rounds and 4 strokes, later is 8 fruits on top of what fills the tub.
		int owed = Math.max(0, fruitToFill(tub, dish.time()) + later - tubFruit(tub).getCount());
		// The same dish is returned unchanged when the count already matches, so no new Dish is
		// built.
		if (owed == dish.ingredients().size()) {
			return dish;
		}
		return new CookeryCompat.Dish(dish.station(), dish.id(), dish.result(),
				List.copyOf(Collections.nCopies(owed, fruit)), dish.carrier(), dish.time(), dish.strokes(),
				dish.flex(), dish.liquid(), dish.rounds());
	}

	// --- barrel ---------------------------------------------------------------------------------

	static boolean isBarrel(BlockEntity be) {
		return barrelClass.isInstance(be);
	}

	/** The barrel's brew level, 0 when it can't be read. */
	public static int barrelLevel(BlockEntity barrel) {
		return CookeryCompat.call(barrelLevel, barrel) instanceof Integer level ? level : 0;
	}

	/**
	 * No brew level, no fluid and no ingredients in it.
	 */
	public static boolean barrelIsIdle(BlockEntity barrel) {
		if (barrelLevel(barrel) > 0) {
			return false;
		}
		// A tank that can't be read counts as busy, so the barrel is only idle when every part is
		// proven empty.
		if (!(CookeryCompat.call(barrelTank, barrel) instanceof IFluidHandler tank
				&& tank.getFluidInTank(0).isEmpty())) {
			return false;
		}
		// An unreadable slot handler also counts as busy.
		if (!(CookeryCompat.call(barrelSlots, barrel) instanceof IItemHandler slots)) {
			return false;
		}
		for (int slot = 0; slot < slots.getSlots(); slot++) {
			if (!slots.getStackInSlot(slot).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public static boolean barrelIsOpen(BlockEntity barrel) {
		return Boolean.TRUE.equals(CookeryCompat.call(barrelIsOpen, barrel));
	}

	public static boolean barrelOpen(BlockEntity barrel, LivingEntity user) {
		return Boolean.TRUE.equals(CookeryCompat.call(barrelOpen, barrel, user));
	}

	public static boolean barrelClose(BlockEntity barrel, LivingEntity user) {
		return Boolean.TRUE.equals(CookeryCompat.call(barrelClose, barrel, user));
	}

	/** Pour a bucket of fluid into the barrel. */
	public static boolean barrelPour(BlockEntity barrel, LivingEntity user, ItemStack bucket) {
		return Boolean.TRUE.equals(CookeryCompat.call(barrelAddFluid, barrel, user, bucket));
	}

	/** Add an item to the barrel; the barrel decides whether it takes it. */
	public static boolean barrelAdd(BlockEntity barrel, LivingEntity user, ItemStack stack) {
		return Boolean.TRUE.equals(CookeryCompat.call(barrelAdd, barrel, user, stack));
	}

	/** A copy of the drink in the output of a barrel with a brew level; EMPTY otherwise. */
	public static ItemStack barrelDrink(BlockEntity barrel) {
		// The output is only read once the barrel has a brew level above 0.
		if (barrelLevel(barrel) <= 0) {
			return ItemStack.EMPTY;
		}
		return CookeryCompat.call(barrelOutput, barrel) instanceof IItemHandler output
				? output.getStackInSlot(0).copy() : ItemStack.EMPTY;
	}

	// --- shaker ---------------------------------------------------------------------------------

	static boolean isShaker(BlockEntity be) {
		return shakerClass.isInstance(be);
	}

	/** Nothing in storage and no shaken result. */
	public static boolean shakerIsEmpty(BlockEntity shaker) {
		// An unreadable storage counts as not empty.
		if (!(CookeryCompat.call(shakerStorage, shaker) instanceof IItemHandler storage)) {
			return false;
		}
		for (int slot = 0; slot < storage.getSlots(); slot++) {
			if (!storage.getStackInSlot(slot).isEmpty()) {
				return false;
			}
		}
		// The shaken result must be a readable, empty stack. Anything else counts as not empty.
		return CookeryCompat.call(shakerResult, shaker) instanceof ItemStack mixed && mixed.isEmpty();
	}

	/** Whether the shaker takes this drink; true when the shaker station is off. */
	public static boolean fitsShaker(ItemStack stack) {
		return !CookeryCompat.works(CookeryCompat.Station.SHAKER)
				|| Boolean.TRUE.equals(CookeryCompat.call(drinkFitsShaker, null, stack));
	}

	public static boolean shakerAdd(BlockEntity shaker, ItemStack stack, LivingEntity user) {
		return Boolean.TRUE.equals(CookeryCompat.call(shakerAdd, shaker, stack, user));
	}

	public static boolean isShakerItem(ItemStack stack) {
		return CookeryCompat.works(CookeryCompat.Station.SHAKER) && stack.is(shakerItem);
	}

	public static ItemStack shakerMixed(ItemStack shaker) {
		// A null receiver means this too is invoked as a static method. The copy keeps the
		// returned stack apart from the one the call produced.
		return CookeryCompat.call(shakerMixed, null, shaker) instanceof ItemStack mixed
				? mixed.copy() : ItemStack.EMPTY;
	}

	public static BlockState emptyGlass() {
		return glassBlock.defaultBlockState();
	}

	public static boolean isEmptyGlass(BlockState state) {
		return state.is(glassBlock);
	}

	/**
	 * Pour through the shaker item's own use on the glassware at that position.
	 */
	public static void shakerPour(Level level, ItemStack shaker, BlockPos glass) {
		var hit = new BlockHitResult(Vec3.atCenterOf(glass), Direction.UP, glass, false);
		// No player is given, so the use runs as if the shaker acted on its own. The hit aims at
		// the glass's center from above.
		shaker.useOn(new UseOnContext(level, null, InteractionHand.MAIN_HAND, shaker, hit));
	}

	/**
	 * A tavern drink the shaker refuses, stamped with MIXING_LEVEL so it takes it. Only when the
	 * shaker station works.
	 */
	public static ItemStack agedToMix(ItemStack stack) {
		// The stack passed in is changed in place and also returned. Drinks that already fit, and
		// other items, come back untouched.
		if (CookeryCompat.works(CookeryCompat.Station.SHAKER) && drinkItemClass.isInstance(stack.getItem())
				&& !fitsShaker(stack)) {
			var type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(BREW_LEVEL);
			// The brew level component may be missing from the registry; then the stack is left as
			// it is.
			if (type != null) {
				setLevel(stack, type, MIXING_LEVEL);
			}
		}
		return stack;
	}

	/** The registry hands back a wildcard type; the brew level component holds an Integer. */
	@SuppressWarnings("unchecked")
	private static void setLevel(ItemStack stack, DataComponentType<?> type, int level) {
		stack.set((DataComponentType<Integer>) type, level);
	}

	// --- barrel taps ----------------------------------------------------------------------------

	/**
	 * Whether this tavern has a tap block to turn, resolved once and false if its API doesn't match.
	 */
	public static boolean tapsAvailable() {
		// A null value means not yet tried. The outcome, true or false, is kept for every later
		// call.
		if (taps == null) {
			// Set before trying, so any exception below leaves taps off for good.
			taps = false;
			if (CookeryCompat.works(CookeryCompat.Station.BARREL)) {
				try {
					barrelBlock = block("barrel");
					tapBlock = block("tap");
					bottleBlock = block("empty_bottle");
					barrelCanTap = Class.forName(BASE + "api.blockentity.IBarrel")
							.getMethod("canTapExtract", Level.class, BlockPos.class, LivingEntity.class);
					// useItemOn is looked up on the tap block's runtime class with exactly these
					// parameter types. A mismatch turns taps off.
					tapUse = tapBlock.getClass().getMethod("useItemOn", ItemStack.class, BlockState.class,
							Level.class, BlockPos.class, Player.class,
							InteractionHand.class, BlockHitResult.class);
					taps = true;
				} catch (ReflectiveOperationException | RuntimeException e) {
					ZallaBex.LOGGER.warn("[Whispers][cookery] the barrel's tap did not match this build's API and is off: {}",
							e.toString());
				}
			}
		}
		return taps;
	}

	private static Block block(String path) {
		var id = ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
		Block block = BuiltInRegistries.BLOCK.get(id);
		// The block registry answers an unknown id with AIR. The exception makes the caller's
		// resolve step fail.
		if (block == Blocks.AIR) {
			throw new IllegalStateException("block " + id + " is not registered");
		}
		return block;
	}

	/** The barrel's block entity at pos, when taps are available and the block there is a barrel. */
	@Nullable
	public static BlockEntity barrelAt(Level level, BlockPos pos) {
		// tapsAvailable runs first because it is what fills barrelBlock.
		if (!tapsAvailable() || !level.getBlockState(pos).is(barrelBlock)) {
			return null;
		}
		var be = level.getBlockEntity(pos);
		// The block may match while its entity is absent or of another class. Both give null.
		return be != null && isBarrel(be) ? be : null;
	}

	/** One up and two out toward the barrel's front, facing the same way as the barrel. */
	@Nullable
	public static BlockPos tapOf(Level level, BlockPos origin) {
		var barrel = level.getBlockState(origin);
		if (!barrel.is(barrelBlock)) {
			return null;
		}
		var front = barrel.getValue(BlockStateProperties.HORIZONTAL_FACING);
		// For a barrel at (0, 64, 0) facing north, the tap is looked for at (0, 65, -2).
		BlockPos tap = origin.above().relative(front, 2);
		var state = level.getBlockState(tap);
		// A tap facing another way is not treated as this barrel's tap.
		return state.is(tapBlock) && state.getValue(BlockStateProperties.HORIZONTAL_FACING) == front
				? tap : null;
	}

	public static boolean tapRunning(Level level, BlockPos tap) {
		var state = level.getBlockState(tap);
		return state.is(tapBlock) && state.getValue(BlockStateProperties.OPEN);
	}

	/** Whether the barrel will serve from this tap for this user. */
	public static boolean canPour(BlockEntity barrel, Level level, BlockPos tap, LivingEntity user) {
		return Boolean.TRUE.equals(CookeryCompat.call(barrelCanTap, barrel, level, tap, user));
	}

	/** Turn the tap by using it empty-handed. */
	public static void turnTap(Level level, BlockPos tap) {
		var state = level.getBlockState(tap);
		if (!state.is(tapBlock)) {
			return;
		}
		// The call goes out with no player and no hit result, the way an empty hand would use the
		// tap.
		CookeryCompat.call(tapUse, tapBlock, ItemStack.EMPTY, state, level, tap, null,
				InteractionHand.MAIN_HAND, null);
	}

	public static boolean isEmptyBottle(BlockState state) {
		return state.is(bottleBlock);
	}

	/** An empty bottle facing the same way as the tap. */
	public static BlockState emptyBottle(BlockState tap) {
		return bottleBlock.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, tap.getValue(BlockStateProperties.HORIZONTAL_FACING));
	}

	public static ItemStack newBottle() {
		return new ItemStack(bottleBlock);
	}

	/** The stack's brew level, 0 when it has none. */
	public static int brewLevel(ItemStack stack) {
		var type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(BREW_LEVEL);
		// A missing component type or a non-Integer value both read as level 0.
		return type != null && stack.get(type) instanceof Integer level ? level : 0;
	}
}
