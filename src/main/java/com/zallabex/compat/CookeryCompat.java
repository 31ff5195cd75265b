/*
 * Drives kitchen blocks from other mods through reflection, so the rest of the program can cook
 * with them without linking against those mods. isAvailable runs once and resolves each station of
 * every loaded kitchen mod, storing Method and Field handles in static fields and recording the
 * stations that resolved in working and their blocks in blocks. dishes turns the server's recipes
 * into Dish records for the working stations and caches them, with an index by result item, per
 * server object. stationAt and useOf read blocks in the world, and the per-station wrappers invoke
 * the stored handles through call and read. Those two log any failure and return null, so a broken
 * call comes back as false, -1, 0 or an empty stack.
 */
package com.zallabex.compat;

import com.zallabex.ZallaBex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge to the kitchen mods (Kaleidoscope Cookery, Farmer's Delight,
 * Kaleidoscope Tavern), reached through reflection.
 *
 * Each station is resolved once; a station whose API does not match this
 * build is switched off on its own. The recipes the working stations accept
 * are read from the server's recipe manager and cached per server.
 */
public final class CookeryCompat {

	/**
	 * Used both for the mod-loaded check and as the namespace in item lookups, and
	 * isKitchenProduct uses it to accept millstone results.
	 */
	public static final String MOD_ID = "kaleidoscope_cookery";

	/**
	 * Every member is static; nothing creates an instance.
	 */
	private CookeryCompat() { }

	// status values reported by the wok
	public static final int POT_PUT_INGREDIENT = 0;
	/**
	 * These values must match what the wok's getStatus returns. potStatus gives -1 when the call
	 * fails, which equals none of them, so a failed call never reads as idle.
	 */
	public static final int POT_COOKING        = 1;
	public static final int POT_FINISHED       = 2;
	public static final int POT_BURNT          = 3;

	// status values reported by the stockpot
	public static final int STOCKPOT_PUT_SOUP_BASE    = 0;
	/**
	 * useOf counts the stockpot as idle only at STOCKPOT_PUT_SOUP_BASE.
	 */
	public static final int STOCKPOT_PUT_INGREDIENT   = 1;
	public static final int STOCKPOT_COOKING          = 2;
	public static final int STOCKPOT_FINISHED         = 3;

	// status values reported by the teapot
	public static final int TEAPOT_PUT_INGREDIENT = 0;
	/**
	 * teapotIsEmpty also requires TEAPOT_PUT_INGREDIENT, on top of an empty input and no fluid.
	 */
	public static final int TEAPOT_PROCESSING     = 1;
	public static final int TEAPOT_FINISHED       = 2;

	/** The bamboo tray has four slots. */
	public static final int TRAY_SLOTS = 4;

	/**
	 * Each resolver appends a subpackage to this prefix. If a class is not found there,
	 * Class.forName throws and resolveStation turns off only that station.
	 */
	private static final String BASE = "com.github.ysbbbbbb.kaleidoscopecookery.";

	/**
	 * Every place cooking happens, with the mod and block that carry it.
	 *
	 * maxPieces is how many rounds of a dish the station takes at once; 0
	 * means the station cooks one batch only.
	 */
	public enum Station {
		/**
		 * Declaration order matters. working is an EnumSet, so stationAt visits stations in this
		 * order, and dishes lists the roasting stations in this order.
		 */
		WOK("wok", MOD_ID, "pot", 0),
		STOCKPOT("stockpot", MOD_ID, "stockpot", 0),
		SPIT("spit", MOD_ID, "shawarma_spit", 8),
		STEAMER("steamer", MOD_ID, "steamer", 8),
		BOARD("board", MOD_ID, "chopping_board", 8),
		MILLSTONE("millstone", MOD_ID, "millstone", 8),
		TEAPOT("teapot", MOD_ID, "teapot", 0),
		TRAY("tray", MOD_ID, "bamboo_tray", 16),
		COOKING_POT("cooking pot", "farmersdelight", "cooking_pot", 8),
		CUTTING_BOARD("cutting board", "farmersdelight", "cutting_board", 8),
		STOVE("stove", "farmersdelight", "stove", 6),
		SKILLET("skillet", "farmersdelight", "skillet", 8),
		/**
		 * No block path: resolveStation skips the registry check for it, stationAt finds it
		 * through FarmersCompat.isOpenFire, and isOf always answers false for it.
		 */
		HAND_SKILLET("fire", "farmersdelight", null, 8),
		TUB("pressing tub", "kaleidoscope_tavern", "pressing_tub", 4),
		BARREL("barrel", "kaleidoscope_tavern", "barrel", 0),
		SHAKER("shaker", "kaleidoscope_tavern", "shaker", 0);

		/**
		 * Appears in log lines, and displayName shows it as literal text when the station has no
		 * block entry.
		 */
		public final String key;
		/**
		 * Namespace for the block lookup in resolveStation; the mod's own loaded check happens
		 * earlier, in isAvailable.
		 */
		final String modId;
		/**
		 * Path of the station's block within modId. It is null only for HAND_SKILLET.
		 */
		final @Nullable String blockPath;
		/**
		 * Read only by pieces, which caps the rounds at this value and returns dishes unchanged
		 * when it is 0.
		 */
		public final int maxPieces;

		Station(String key, String modId, @Nullable String blockPath, int maxPieces) {
			this.key = key;
			this.modId = modId;
			this.blockPath = blockPath;
			this.maxPieces = maxPieces;
		}

		/** Stations whose dishes are offered as ways of making an item. */
		public boolean preps() {
			// dishes puts a dish into the makers index only when this holds. Teapot, tray, barrel
			// and shaker dishes therefore show up in dishes but never in makersOf.
			return this != TEAPOT && this != TRAY && this != BARREL && this != SHAKER;
		}

		/** Stations that also cook campfire recipes, open fire included. */
		public boolean roasts() {
			// dishes adds one Dish per campfire recipe for each of these stations that works.
			// readRecipe returns null for all four, so campfire recipes are their only source of
			// dishes.
			return this == SPIT || this == STOVE || this == SKILLET || this == HAND_SKILLET;
		}
	}

	/**
	 * One recipe as cooked on one station: what goes in, what comes out, how
	 * long it takes and how many strokes it needs.
	 */
	public record Dish(Station station, ResourceLocation id, ItemStack result,
			List<Ingredient> ingredients, Ingredient carrier, int time, int strokes,
			boolean flex, ItemStack liquid, int rounds) {

		/**
		 * Builds a dish with rounds set to 1; only pieces makes dishes with more rounds. For a
		 * wok, strokes holds the stir count; for a board, the cut count; for a tub, the fruit
		 * count. liquid is the bucket for stockpot bases and tea, and empty otherwise.
		 */
		Dish(Station station, ResourceLocation id, ItemStack result,
				List<Ingredient> ingredients, Ingredient carrier, int time, int strokes,
				boolean flex, ItemStack liquid) {
			this(station, id, result, ingredients, carrier, time, strokes, flex, liquid, 1);
		}
	}

	/**
	 * Works like Runnable but may throw checked exceptions, so resolvers can let
	 * ClassNotFoundException or NoSuchMethodException escape to resolveStation's catch.
	 */
	private interface Resolver {
		void run() throws Exception;
	}

	// blocks that count as a hearth besides campfires
	private static final Set<String> STOVE_IDS =
			Set.of("kaleidoscope_cookery:stove", "farmersdelight:stove");

	/**
	 * Maps the text form of a recipe's soup base or tea fluid to the bucket that supplies it.
	 * readRecipe drops any stockpot or teapot recipe whose fluid has no entry here, so the
	 * reflected value's toString must equal the namespaced id.
	 */
	private static final Map<String, Item> BUCKETS = Map.of(
			"minecraft:water", Items.WATER_BUCKET,
			"minecraft:lava", Items.LAVA_BUCKET,
			"minecraft:milk", Items.MILK_BUCKET);

	/** The tea fluid id of a teapot holding no fluid. */
	private static final String NO_TEA_FLUID = "minecraft:empty";

	/** Whether any station resolved; worked out once, on first use. */
	private static Boolean available;

	/** The ones that answered. */
	private static final Set<Station> working = EnumSet.noneOf(Station.class);

	/** The block each answering station is carried by. */
	private static final Map<Station, Block> blocks = new EnumMap<>(Station.class);

	// wok
	private static Class<?> potClass;
	/**
	 * Set by resolveWok. If it throws partway, some of these are set and the rest stay null, but
	 * WOK is then left out of working.
	 */
	private static Method potStatus, potHasHeat, potPlaceOil, potAddIngredient, potShovelHit,
			potTakeOut, potIsEmpty, potHasCarrier, potResult;
	/**
	 * The plain and flex recipe classes are both mapped to WOK by stationOf; readRecipe tells them
	 * apart to choose the accessor array and the flex flag.
	 */
	private static Class<?> potRecipeClass, flexPotRecipeClass;
	/**
	 * Accessors in the order time, stirFryCount, carrier; readRecipe reads them by index 0, 1, 2
	 * in that order.
	 */
	private static Method[] potRecipeFields, flexPotRecipeFields;
	/**
	 * Looked up by item(); newShovel and newOil hand out stacks of them, and placeOil passes a
	 * fresh oil stack.
	 */
	private static Item shovelItem, oilItem;

	// stockpot
	private static Class<?> stockpotClass;
	/**
	 * Interface methods are invoked on the block entity; getTakeoutCount and getResult come from
	 * the class itself.
	 */
	private static Method stockpotStatus, stockpotHasHeat, stockpotHasLid, stockpotLidClick,
			stockpotAddBase, stockpotAddIngredient, stockpotTakeOut, stockpotTakeoutCount,
			stockpotResult;
	private static Class<?> stockpotRecipeClass, flexStockpotRecipeClass;
	/**
	 * Accessors in the order time, carrier, soupBase, matching readRecipe's indices 0, 1, 2.
	 */
	private static Method[] stockpotRecipeFields, flexStockpotRecipeFields;
	private static Item lidItem;

	// spit
	private static Class<?> spitClass;
	/**
	 * spitPut takes no user, while spitTake takes the user.
	 */
	private static Method spitPut, spitTake;
	/**
	 * Public fields read directly through read(), since getField only finds public members.
	 */
	private static Field spitCookingItem, spitCookedItem, spitCookTime;

	// steamer
	private static Class<?> steamerClass;
	/**
	 * getItems gives the slot stacks and getCookingTime gives an int array per slot; steamerIsDone
	 * pairs them by index.
	 */
	private static Method steamerHasHeat, steamerPlace, steamerTake, steamerItems,
			steamerCookingTime;
	private static Class<?> steamerRecipeClass;
	/**
	 * Its result becomes the Dish time for steamer recipes.
	 */
	private static Method steamerRecipeTime;

	// board
	private static Class<?> boardClass;
	/**
	 * boardCutThrough compares boardCutsDone against boardCutsWanted.
	 */
	private static Method boardPut, boardCut, boardStack, boardCutsWanted, boardCutsDone;
	private static Class<?> boardRecipeClass;
	/**
	 * Its result becomes the Dish strokes for board recipes.
	 */
	private static Method boardRecipeCuts;
	private static Item knifeItem;

	// millstone
	private static Class<?> millstoneClass;
	/**
	 * The bind, unbind and bound-to handles manage the entity the millstone is tied to, and
	 * millstoneIsIdle needs no entity bound.
	 */
	private static Method millstonePut, millstoneBind, millstoneUnbind, millstoneBoundTo,
			millstoneHasEntity, millstoneInput, millstoneOutputs, millstoneOutputEmpty,
			millstoneReset;
	/**
	 * Only used for the class test in stationOf; no field of a millstone recipe is read.
	 */
	private static Class<?> millstoneRecipeClass;

	// teapot
	private static Class<?> teapotClass;
	/**
	 * getTeaFluidId is compared as text against NO_TEA_FLUID.
	 */
	private static Method teapotStatus, teapotHasHeat, teapotAddFluid, teapotAddIngredient,
			teapotTake, teapotInput, teapotFluidId, teapotResult;
	private static Class<?> teapotRecipeClass;
	/**
	 * Accessors in the order time, teaFluid, ingredient; readRecipe uses index 2 for the single
	 * ingredient and index 1 for the fluid.
	 */
	private static Method[] teapotRecipeFields;

	// tray
	private static Class<?> trayClass;
	/**
	 * All three take a slot index from 0 up to TRAY_SLOTS minus 1.
	 */
	private static Method trayPut, trayTake, trayItem;
	private static Class<?> trayRecipeClass;
	/**
	 * readRecipe keeps only recipes whose subtype reads as DRYING, and uses the duration as Dish
	 * time.
	 */
	private static Method trayRecipeSubtype, trayRecipeDuration;

	/** Every dish the working stations can cook, for the cached server. */
	private static List<Dish> dishes;
	/**
	 * Fixed prep dishes keyed by result item, built together with dishes. It stays null until the
	 * first build.
	 */
	private static Map<Item, List<Dish>> makers;
	/**
	 * The server the cache belongs to, compared by identity, so a different server object triggers
	 * a rebuild.
	 */
	private static MinecraftServer dishesServer;

	/** Block update flags: send to clients, skip the neighbour update. */
	private static final int QUIET_UPDATE = 18;

	/**
	 * Resolves lazily on the first call; null means not yet resolved. Each station's failure is
	 * caught inside resolveStation, so one broken station never stops the rest. Later calls return
	 * the stored answer without reading ModList again.
	 */
	public static boolean isAvailable() {
		if (available == null) {
			boolean cookery = ModList.get().isLoaded(MOD_ID);
			boolean farmers = ModList.get().isLoaded("farmersdelight");
			boolean tavern = ModList.get().isLoaded("kaleidoscope_tavern");
			if (cookery) {
				resolveStation(Station.WOK, CookeryCompat::resolveWok);
				resolveStation(Station.STOCKPOT, CookeryCompat::resolveStockpot);
				resolveStation(Station.SPIT, CookeryCompat::resolveSpit);
				resolveStation(Station.STEAMER, CookeryCompat::resolveSteamer);
				resolveStation(Station.BOARD, CookeryCompat::resolveBoard);
				resolveStation(Station.MILLSTONE, CookeryCompat::resolveMillstone);
				resolveStation(Station.TEAPOT, CookeryCompat::resolveTeapot);
				resolveStation(Station.TRAY, CookeryCompat::resolveTray);
			}
			if (farmers) {
				// Resolution for these stations lives in FarmersCompat. HAND_SKILLET has no block
				// path, so its resolver alone decides whether it works.
				resolveStation(Station.COOKING_POT, FarmersCompat::resolvePot);
				resolveStation(Station.CUTTING_BOARD, FarmersCompat::resolveBoard);
				resolveStation(Station.STOVE, FarmersCompat::resolveStove);
				resolveStation(Station.SKILLET, FarmersCompat::resolveSkillet);
				resolveStation(Station.HAND_SKILLET, FarmersCompat::resolveHandSkillet);
			}
			if (tavern) {
				resolveStation(Station.TUB, TavernCompat::resolveTub);
				resolveStation(Station.BARREL, TavernCompat::resolveBarrel);
				resolveStation(Station.SHAKER, TavernCompat::resolveShaker);
			}
			// cooking is on as soon as any one station resolved
			available = !working.isEmpty();
			// Versions are logged whenever any kitchen mod is loaded, even if none of its stations
			// resolved.
			if (cookery || farmers || tavern) {
				ZallaBex.LOGGER.info("[Whispers][cookery] Kaleidoscope Cookery {}, Farmer's Delight {}, Kaleidoscope Tavern {}, stations: {}",
						versionOf(MOD_ID), versionOf("farmersdelight"), versionOf("kaleidoscope_tavern"), working);
			} else {
				ZallaBex.LOGGER.info("[Whispers][cookery] no kitchen mod installed, cooking is off");
			}
		}
		return available;
	}

	/** The version a mod reports, or "not installed". */
	private static String versionOf(String modId) {
		// Looks up the mod container and turns its version into text, falling back to "not
		// installed" when the container is absent.
		return ModList.get().getModContainerById(modId)
				.map(c -> c.getModInfo().getVersion().toString())
				.orElse("not installed");
	}

	/**
	 * May cooking go on at this station? Off when there is no kitchen mod, and
	 * independently off when that station did not resolve in this build.
	 */
	public static boolean works(Station station) {
		// Calling isAvailable first means the first query of any station triggers resolution of
		// them all.
		return isAvailable() && working.contains(station);
	}

	/**
	 * Checks the block first, then runs the resolver. The station is recorded in blocks and
	 * working only after both succeed, so a failure leaves no entry. Any Exception is caught,
	 * including the IllegalStateException from item(): for example, an unregistered kitchen_shovel
	 * turns off WOK while STOCKPOT can still work.
	 */
	private static void resolveStation(Station station, Resolver resolver) {
		try {
			Block block = null;
			if (station.blockPath != null) {
				ResourceLocation id = ResourceLocation.fromNamespaceAndPath(station.modId, station.blockPath);
				block = BuiltInRegistries.BLOCK.get(id);
				// The block registry returns air for an unknown id rather than null, so air means
				// the block is missing.
				if (block == Blocks.AIR) {
					throw new IllegalStateException("block " + id + " is not registered");
				}
			}
			resolver.run();
			if (block != null) {
				blocks.put(station, block);
			}
			working.add(station);
		} catch (Exception e) {
			ZallaBex.LOGGER.warn("[Whispers][cookery] the {} did not match this build's API and is off: {}", station.key, e.toString());
		}
	}

	private static void resolveWok() throws Exception {
		// Methods are looked up on the interface but later invoked on the block entity object,
		// which must implement it.
		Class<?> potApi = Class.forName(BASE + "api.blockentity.IPot");
		potClass = Class.forName(BASE + "blockentity.kitchen.PotBlockEntity");
		potStatus = potApi.getMethod("getStatus");
		potHasHeat = potApi.getMethod("hasHeatSource", Level.class);
		potPlaceOil = potApi.getMethod("onPlaceOil", Level.class, LivingEntity.class, ItemStack.class);
		potAddIngredient = potApi.getMethod("addIngredient", Level.class, LivingEntity.class, ItemStack.class);
		potShovelHit = potApi.getMethod("onShovelHit", Level.class, LivingEntity.class, ItemStack.class);
		potTakeOut = potApi.getMethod("takeOutProduct", Level.class, LivingEntity.class, ItemStack.class);
		potIsEmpty = potClass.getMethod("isEmpty");
		potHasCarrier = potClass.getMethod("hasCarrier");
		potResult = potClass.getMethod("getResult");
		potRecipeClass = Class.forName(BASE + "crafting.recipe.PotRecipe");
		flexPotRecipeClass = Class.forName(BASE + "crafting.recipe.FlexPotRecipe");
		// Each name must be a public no-argument method on the recipe class, such as a record
		// accessor.
		potRecipeFields = accessors(potRecipeClass, "time", "stirFryCount", "carrier");
		flexPotRecipeFields = accessors(flexPotRecipeClass, "time", "stirFryCount", "carrier");
		shovelItem = item("kitchen_shovel");
		oilItem = item("oil");
	}

	private static void resolveStockpot() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.IStockpot");
		stockpotClass = Class.forName(BASE + "blockentity.kitchen.StockpotBlockEntity");
		stockpotStatus = api.getMethod("getStatus");
		stockpotHasHeat = api.getMethod("hasHeatSource", Level.class);
		stockpotHasLid = api.getMethod("hasLid");
		stockpotLidClick = api.getMethod("onLitClick", Level.class, LivingEntity.class, ItemStack.class);
		stockpotAddBase = api.getMethod("addSoupBase", Level.class, LivingEntity.class, ItemStack.class);
		stockpotAddIngredient = api.getMethod("addIngredient", Level.class, LivingEntity.class, ItemStack.class);
		stockpotTakeOut = api.getMethod("takeOutProduct", Level.class, LivingEntity.class, ItemStack.class);
		stockpotTakeoutCount = stockpotClass.getMethod("getTakeoutCount");
		stockpotResult = stockpotClass.getMethod("getResult");
		stockpotRecipeClass = Class.forName(BASE + "crafting.recipe.StockpotRecipe");
		flexStockpotRecipeClass = Class.forName(BASE + "crafting.recipe.FlexStockpotRecipe");
		stockpotRecipeFields = accessors(stockpotRecipeClass, "time", "carrier", "soupBase");
		flexStockpotRecipeFields = accessors(flexStockpotRecipeClass, "time", "carrier", "soupBase");
		lidItem = item("stockpot_lid");
	}

	private static void resolveSpit() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.IShawarmaSpit");
		spitClass = Class.forName(BASE + "blockentity.kitchen.ShawarmaSpitBlockEntity");
		spitPut = api.getMethod("onPutCookingItem", Level.class, ItemStack.class);
		spitTake = api.getMethod("onTakeCookedItem", Level.class, LivingEntity.class);
		// getField sees only public fields, so a non-public cookingItem throws
		// NoSuchFieldException and turns the spit off.
		spitCookingItem = spitClass.getField("cookingItem");
		spitCookedItem = spitClass.getField("cookedItem");
		spitCookTime = spitClass.getField("cookTime");
	}

	private static void resolveSteamer() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.ISteamer");
		steamerClass = Class.forName(BASE + "blockentity.kitchen.SteamerBlockEntity");
		steamerHasHeat = api.getMethod("hasHeatSource", Level.class);
		steamerPlace = api.getMethod("placeFood", Level.class, LivingEntity.class, ItemStack.class);
		steamerTake = api.getMethod("takeFood", Level.class, LivingEntity.class);
		steamerItems = steamerClass.getMethod("getItems");
		steamerCookingTime = steamerClass.getMethod("getCookingTime");
		steamerRecipeClass = Class.forName(BASE + "crafting.recipe.SteamerRecipe");
		steamerRecipeTime = steamerRecipeClass.getMethod("getCookTick");
	}

	private static void resolveBoard() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.IChoppingBoard");
		boardClass = Class.forName(BASE + "blockentity.kitchen.ChoppingBoardBlockEntity");
		boardPut = api.getMethod("onPutItem", Level.class, LivingEntity.class, ItemStack.class);
		boardCut = api.getMethod("onCutItem", Level.class, LivingEntity.class, ItemStack.class);
		boardStack = boardClass.getMethod("getCurrentCutStack");
		boardCutsWanted = boardClass.getMethod("getMaxCutCount");
		boardCutsDone = boardClass.getMethod("getCurrentCutCount");
		boardRecipeClass = Class.forName(BASE + "crafting.recipe.ChoppingBoardRecipe");
		boardRecipeCuts = boardRecipeClass.getMethod("getCutCount");
		knifeItem = item("iron_kitchen_knife");
	}

	private static void resolveMillstone() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.IMillstone");
		millstoneClass = Class.forName(BASE + "blockentity.kitchen.MillstoneBlockEntity");
		millstonePut = api.getMethod("onPutItem", Level.class, ItemStack.class);
		millstoneBind = millstoneClass.getMethod("bindEntity", LivingEntity.class);
		millstoneUnbind = millstoneClass.getMethod("unbindEntity");
		millstoneBoundTo = millstoneClass.getMethod("isBoundTo", LivingEntity.class);
		millstoneHasEntity = millstoneClass.getMethod("hasEntity");
		millstoneInput = millstoneClass.getMethod("getInput");
		millstoneOutputs = millstoneClass.getMethod("getOutputs");
		millstoneOutputEmpty = millstoneClass.getMethod("isOutputEmpty");
		millstoneReset = millstoneClass.getMethod("resetWhenTakeout");
		millstoneRecipeClass = Class.forName(BASE + "crafting.recipe.MillstoneRecipe");
	}

	private static void resolveTeapot() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.ITeapot");
		teapotClass = Class.forName(BASE + "blockentity.kitchen.TeapotBlockEntity");
		teapotStatus = api.getMethod("getStatus");
		teapotHasHeat = api.getMethod("hasHeatSource", Level.class);
		teapotAddFluid = api.getMethod("addTeaFluid", Level.class, LivingEntity.class, ItemStack.class);
		teapotAddIngredient = api.getMethod("addIngredient", Level.class, LivingEntity.class, ItemStack.class);
		teapotTake = api.getMethod("takeTeapot", Level.class, LivingEntity.class);
		teapotInput = teapotClass.getMethod("getInput");
		teapotFluidId = teapotClass.getMethod("getTeaFluidId");
		teapotResult = teapotClass.getMethod("getResult");
		teapotRecipeClass = Class.forName(BASE + "crafting.recipe.TeapotRecipe");
		teapotRecipeFields = accessors(teapotRecipeClass, "time", "teaFluid", "ingredient");
	}

	private static void resolveTray() throws Exception {
		Class<?> api = Class.forName(BASE + "api.blockentity.IBambooTray");
		trayClass = Class.forName(BASE + "blockentity.kitchen.BambooTrayBlockEntity");
		// The int parameter is the slot; trayPut and trayTake pass the caller's slot straight
		// through.
		trayPut = api.getMethod("onPutItem", Level.class, LivingEntity.class, ItemStack.class, int.class);
		trayTake = api.getMethod("onTakeOut", Level.class, LivingEntity.class, int.class, boolean.class);
		trayItem = api.getMethod("getItem", int.class);
		trayRecipeClass = Class.forName(BASE + "crafting.recipe.BambooTrayRecipe");
		trayRecipeSubtype = trayRecipeClass.getMethod("getSubtype");
		trayRecipeDuration = trayRecipeClass.getMethod("getDuration");
	}

	/**
	 * Returns the handles in the order of names, which is why callers index the array by position.
	 * The first missing name throws NoSuchMethodException.
	 */
	private static Method[] accessors(Class<?> recipe, String... names) throws NoSuchMethodException {
		Method[] out = new Method[names.length];
		for (int i = 0; i < names.length; i++) {
			out[i] = recipe.getMethod(names[i]);
		}
		return out;
	}

	/**
	 * Like the block registry, the item registry returns air for an unknown id, so air means the
	 * item is missing.
	 */
	private static Item item(String path) {
		Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, path));
		if (item == Items.AIR) {
			throw new IllegalStateException("item " + MOD_ID + ":" + path + " is not registered");
		}
		return item;
	}

	// ------------------------------------------------------------ the cookbook

	/**
	 * Every way of cooking this server knows.
	 *
	 * The station recipes are read from the server's recipe manager; campfire
	 * recipes are added for every roasting station that works.
	 *
	 * Built once per server and reused while that server runs.
	 */
	public static List<Dish> dishes(MinecraftServer server) {
		// With no station working there is nothing to index, and no cache is built.
		if (!isAvailable()) {
			return List.of();
		}
		// While the same server object is passed, the stored list is returned as is and the
		// recipes are not read again.
		if (dishes != null && dishesServer == server) {
			return dishes;
		}
		List<Dish> out = new ArrayList<>();
		// skipped counts recipes whose reflective reads threw; leftOut counts recipes readRecipe
		// declined by returning null.
		int skipped = 0;
		int leftOut = 0;
		for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
			Recipe<?> recipe = holder.value();
			Station station = stationOf(recipe);
			if (station == null) {
				continue;
			}
			try {
				// A ClassCastException from readRecipe's casts is a RuntimeException, so it is
				// counted in skipped instead of ending the build.
				Dish dish = readRecipe(station, holder.id(), recipe, server);
				if (dish == null) {
					leftOut++;
					continue;
				}
				out.add(dish);
			} catch (ReflectiveOperationException | RuntimeException e) {
				skipped++;
			}
		}
		// campfire recipes can be cooked on every roasting station
		List<Station> roasters = new ArrayList<>();
		// Station.values() is in declaration order, so the roasters list follows it too.
		for (Station station : Station.values()) {
			if (station.roasts() && works(station)) {
				roasters.add(station);
			}
		}
		if (!roasters.isEmpty()) {
			for (RecipeHolder<CampfireCookingRecipe> holder :
					server.getRecipeManager().getAllRecipesFor(RecipeType.CAMPFIRE_COOKING)) {
				CampfireCookingRecipe recipe = holder.value();
				ItemStack result = recipe.getResultItem(server.registryAccess());
				// Recipes with an empty result or no ingredient are skipped, and only the first
				// ingredient is used as the input.
				if (result.isEmpty() || recipe.getIngredients().isEmpty()) {
					continue;
				}
				Ingredient input = recipe.getIngredients().get(0);
				// An ingredient that matches no item could never be supplied, so the recipe is
				// dropped for every roaster.
				if (input.getItems().length == 0) {
					continue;
				}
				for (Station station : roasters) {
					// the skillets take their own time; the spit and the stove
					// take the campfire's
					boolean pan = station == Station.SKILLET
							|| station == Station.HAND_SKILLET;
					// For example, a campfire recipe with cooking time 600 gives the spit and the
					// stove a time of 600, while the skillets get FarmersCompat.skilletTime(600).
					int time = pan ? FarmersCompat.skilletTime(recipe.getCookingTime())
							: recipe.getCookingTime();
					// Each roaster gets its own Dish under the same recipe id, so one campfire
					// recipe with two working roasters yields two dishes, each producing one item.
					out.add(new Dish(station, holder.id(), result.copyWithCount(1),
							List.of(input), Ingredient.EMPTY, time, 0, false, ItemStack.EMPTY));
				}
			}
		}
		if (skipped > 0) {
			ZallaBex.LOGGER.warn("[Whispers][cookery] {} recipes could not be read and are left out", skipped);
		}
		ZallaBex.LOGGER.info("[Whispers][cookery] {} recipes indexed ({} left out on purpose)", out.size(), leftOut);
		// Built before publishing, so makers and dishes are replaced together right after.
		Map<Item, List<Dish>> byResult = new HashMap<>();
		for (Dish dish : out) {
			// only fixed recipes on prep stations are offered as ways to make an item
			if (!dish.flex() && dish.station().preps()) {
				byResult.computeIfAbsent(dish.result().getItem(), k -> new ArrayList<>()).add(dish);
			}
		}
		// The published list is unmodifiable; makers, dishes and dishesServer are assigned last,
		// once the build has finished.
		dishes = List.copyOf(out);
		makers = byResult;
		dishesServer = server;
		return dishes;
	}

	/** The prep ways of making one item, empty when none is known. */
	public static List<Dish> makersOf(MinecraftServer server, Item item) {
		// Called only to build or refresh makers; when nothing is available, dishes returns early
		// and makers may still be null.
		dishes(server);
		return makers == null ? List.of() : makers.getOrDefault(item, List.of());
	}

	/**
	 * Each check is guarded by works, because the recipe class field of a station that failed to
	 * resolve may be null. Kitchen mod classes are tested first, then FarmersCompat, then
	 * TavernCompat; null means no station cooks the recipe.
	 */
	private static @Nullable Station stationOf(Recipe<?> recipe) {
		if (works(Station.WOK) && (potRecipeClass.isInstance(recipe) || flexPotRecipeClass.isInstance(recipe))) {
			return Station.WOK;
		}
		if (works(Station.STOCKPOT) && (stockpotRecipeClass.isInstance(recipe) || flexStockpotRecipeClass.isInstance(recipe))) {
			return Station.STOCKPOT;
		}
		if (works(Station.STEAMER) && steamerRecipeClass.isInstance(recipe)) {
			return Station.STEAMER;
		}
		if (works(Station.BOARD) && boardRecipeClass.isInstance(recipe)) {
			return Station.BOARD;
		}
		if (works(Station.MILLSTONE) && millstoneRecipeClass.isInstance(recipe)) {
			return Station.MILLSTONE;
		}
		if (works(Station.TEAPOT) && teapotRecipeClass.isInstance(recipe)) {
			return Station.TEAPOT;
		}
		if (works(Station.TRAY) && trayRecipeClass.isInstance(recipe)) {
			return Station.TRAY;
		}
		Station farmers = FarmersCompat.stationOf(recipe);
		return farmers != null ? farmers : TavernCompat.stationOf(recipe);
	}

	/** Food, or an item of the given mod. */
	private static boolean isKitchenProduct(ItemStack result, String modId) {
		// For example, a non-food result whose item namespace differs from modId is rejected.
		return result.has(DataComponents.FOOD)
				|| modId.equals(BuiltInRegistries.ITEM.getKey(result.getItem()).getNamespace());
	}

	private static @Nullable Dish readRecipe(Station station, ResourceLocation id,
			Recipe<?> recipe, MinecraftServer server) throws ReflectiveOperationException {
		// An empty result returns null and counts as left out in dishes.
		ItemStack result = recipe.getResultItem(server.registryAccess());
		if (result.isEmpty()) {
			return null;
		}

		List<Ingredient> ingredients = new ArrayList<>();
		// For a teapot the recipe's generic ingredient list is not used.
		if (station == Station.TEAPOT) {
			// the teapot recipe holds a single ingredient of its own
			ingredients.add((Ingredient) teapotRecipeFields[2].invoke(recipe));
		} else {
			ingredients.addAll(recipe.getIngredients());
		}
		// ingredients that match no item cannot be supplied
		ingredients.removeIf(ingredient -> ingredient.getItems().length == 0);
		// only the barrel may have a recipe without ingredients
		if (ingredients.isEmpty() && station != Station.BARREL) {
			return null;
		}
		// Every dish shares this unmodifiable list.
		List<Ingredient> inputs = List.copyOf(ingredients);

		return switch (station) {
			case WOK -> {
				// The flex variant uses its own accessor array but the same indices: 0 for time, 1
				// for stirs, 2 for carrier.
				boolean flex = flexPotRecipeClass.isInstance(recipe);
				Method[] fields = flex ? flexPotRecipeFields : potRecipeFields;
				yield new Dish(station, id, result.copy(), inputs,
						(Ingredient) fields[2].invoke(recipe),
						((Integer) fields[0].invoke(recipe)),
						((Integer) fields[1].invoke(recipe)),
						flex, ItemStack.EMPTY);
			}
			case STOCKPOT -> {
				boolean flex = flexStockpotRecipeClass.isInstance(recipe);
				Method[] fields = flex ? flexStockpotRecipeFields : stockpotRecipeFields;
				// The soup base becomes text and is looked up in BUCKETS; a value with no bucket
				// leaves the recipe out.
				Item bucket = BUCKETS.get(String.valueOf(fields[2].invoke(recipe)));
				if (bucket == null) {
					yield null;
				}
				// A stockpot dish has no strokes, and its liquid is one bucket of the base.
				yield new Dish(station, id, result.copy(), inputs,
						(Ingredient) fields[1].invoke(recipe),
						((Integer) fields[0].invoke(recipe)), 0, flex, new ItemStack(bucket));
			}
			// The time comes from getCookTick; there are no strokes and no carrier.
			case STEAMER -> new Dish(station, id, result.copy(), inputs,
					Ingredient.EMPTY, ((Integer) steamerRecipeTime.invoke(recipe)), 0,
					false, ItemStack.EMPTY);
			// A board dish takes no time, and its strokes are the recipe's cut count.
			case BOARD -> new Dish(station, id, result.copy(), inputs,
					Ingredient.EMPTY, 0, ((Integer) boardRecipeCuts.invoke(recipe)),
					false, ItemStack.EMPTY);
			// A millstone recipe is kept only when its result is food or an item of the kitchen
			// mod.
			case MILLSTONE -> isKitchenProduct(result, MOD_ID) ? new Dish(station,
					id, result.copy(), inputs, Ingredient.EMPTY, 0, 0, false, ItemStack.EMPTY) : null;
			case TEAPOT -> {
				// Lava is in BUCKETS for the stockpot but is refused as a tea fluid here, and the
				// teapot result is cut to one item.
				Item bucket = BUCKETS.get(String.valueOf(teapotRecipeFields[1].invoke(recipe)));
				if (bucket == null || bucket == Items.LAVA_BUCKET) {
					yield null;
				}
				yield new Dish(station, id, result.copyWithCount(1), inputs, Ingredient.EMPTY,
						((Integer) teapotRecipeFields[0].invoke(recipe)), 0, false, new ItemStack(bucket));
			}
			case TRAY -> {
				// The subtype is turned into text and compared without regard to case, so an enum
				// or a string both work.
				if (!"DRYING".equalsIgnoreCase(String.valueOf(trayRecipeSubtype.invoke(recipe)))) {
					yield null;
				}
				yield new Dish(station, id, result.copy(), inputs, Ingredient.EMPTY,
						((Integer) trayRecipeDuration.invoke(recipe)), 0, false, ItemStack.EMPTY);
			}
			case COOKING_POT -> {
				// some ingredient matched no item; leave the recipe out rather
				// than read it with a part missing
				if (inputs.size() != recipe.getIngredients().size()) {
					yield null;
				}
				yield new Dish(station, id, result.copy(), inputs,
						FarmersCompat.potCarrier(recipe),
						FarmersCompat.potCookTime(recipe), 0, false, ItemStack.EMPTY);
			}
			// A cutting-board dish needs the knife test and a kitchen product; it counts a single
			// stroke.
			case CUTTING_BOARD -> FarmersCompat.cutsWithKnife(recipe)
					&& isKitchenProduct(result, "farmersdelight")
					? new Dish(station, id, result.copy(), inputs, Ingredient.EMPTY,
					0, 1, false, ItemStack.EMPTY) : null;
			case TUB -> {
				// The first input is repeated once per fruit. If fruitPerBucket gave 4, the dish
				// would list four copies, with time holding the juice per fruit and strokes the
				// fruit count. inputs is never empty here, because only the barrel gets past the
				// empty check.
				int each = TavernCompat.juicePerFruit(recipe);
				int fruit = TavernCompat.fruitPerBucket(each);
				yield new Dish(station, id, result.copyWithCount(1),
						List.copyOf(Collections.nCopies(fruit, inputs.get(0))),
						Ingredient.EMPTY, each, fruit, false, ItemStack.EMPTY);
			}
			// TavernCompat builds the barrel dish, and it may return null.
			case BARREL -> TavernCompat.barrelDish(id, recipe, result, inputs);
			case SHAKER -> {
				// Same rule as the cooking pot: a shaker recipe with any unusable ingredient is
				// left out whole.
				if (inputs.size() != recipe.getIngredients().size()) {
					yield null;
				}
				yield new Dish(station, id, result.copyWithCount(1), inputs, Ingredient.EMPTY,
						0, 0, false, ItemStack.EMPTY);
			}
			// the skillets and the stove have their recipes read with the
			// campfire ones, in dishes
			case SPIT, HAND_SKILLET, STOVE, SKILLET -> null;
		};
	}

	/**
	 * Repeats a dish for enough rounds to make the wanted count, capped by the
	 * station's maxPieces; stations with no cap cook the dish as it is.
	 */
	public static Dish pieces(Dish dish, int wanted) {
		// Works out enough rounds to reach the wanted count, capped at the station's maxPieces.
		// For example, with a result count of 2, wanted 5 and max 8: per is 2, rounds is 3 (5
		// divided by 2, rounded up), the result becomes 6, and the ingredient list appears three
		// times. With wanted 0 there is still one round.
		int max = dish.station().maxPieces;
		if (max == 0) {
			return dish;
		}
		// An empty result stack has count 0; treating it as 1 keeps the division from failing.
		int per = Math.max(1, dish.result().getCount());
		int rounds = Math.max(1, Math.min(max, (wanted + per - 1) / per));
		List<Ingredient> repeated = new ArrayList<>(dish.ingredients().size() * rounds);
		for (int round = 0; round < rounds; round++) {
			repeated.addAll(dish.ingredients());
		}
		return new Dish(dish.station(), dish.id(), dish.result().copyWithCount(per * rounds),
				List.copyOf(repeated), dish.carrier(), dish.time(), dish.strokes(),
				dish.flex(), dish.liquid(), rounds);
	}

	// --------------------------------------------------------------- the blocks

	/**
	 * Which station, if any, stands at this spot. The block must match and
	 * its block entity must be of the station's class; otherwise an open fire
	 * may still serve as a hand skillet.
	 */
	public static @Nullable Station stationAt(Level level, BlockPos pos) {
		// Without any working station, not even an open fire counts.
		if (!isAvailable()) {
			return null;
		}
		BlockState state = level.getBlockState(pos);
		// The first station whose block matches decides the answer. If its block entity is of the
		// wrong class, the loop stops instead of trying the other stations, and only the open-fire
		// check remains.
		for (Station station : working) {
			Block block = blocks.get(station);
			if (block == null || !state.is(block)) {
				continue;
			}
			// only the lower half of the spit counts as the spit
			if (station == Station.SPIT
					&& state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER) {
				return null;
			}
			if (station == Station.TUB && !TavernCompat.tubStands(level, pos, state)) {
				return null;
			}
			// level.getBlockEntity may return null, which isOf answers with false.
			if (isOf(station, level.getBlockEntity(pos))) {
				return station;
			}
			break;
		}
		// Reached when no working station's block is here, or when the matched block entity failed
		// isOf.
		return works(Station.HAND_SKILLET) && FarmersCompat.isOpenFire(level, pos, state)
				? Station.HAND_SKILLET : null;
	}

	/**
	 * Runs the whole stationAt lookup, so an open fire counts as HAND_SKILLET and nothing else.
	 */
	public static boolean isStation(Station station, Level level, BlockPos pos) {
		return stationAt(level, pos) == station;
	}

	/**
	 * Checks the block entity against the class each station resolved, or asks the companion class
	 * for stations from the other mods.
	 */
	private static boolean isOf(Station station, @Nullable BlockEntity be) {
		if (be == null) {
			return false;
		}
		return switch (station) {
			case WOK -> potClass.isInstance(be);
			case STOCKPOT -> stockpotClass.isInstance(be);
			case SPIT -> spitClass.isInstance(be);
			case STEAMER -> steamerClass.isInstance(be);
			case BOARD -> boardClass.isInstance(be);
			case MILLSTONE -> millstoneClass.isInstance(be);
			case TEAPOT -> teapotClass.isInstance(be);
			case TRAY -> trayClass.isInstance(be);
			case COOKING_POT -> FarmersCompat.isPot(be);
			case CUTTING_BOARD -> FarmersCompat.isBoard(be);
			case STOVE -> FarmersCompat.isOpenStove(be);
			case SKILLET -> FarmersCompat.isDrySkillet(be);
			case TUB -> TavernCompat.isTub(be);
			case BARREL -> TavernCompat.isBarrel(be);
			case SHAKER -> TavernCompat.isShaker(be);
			// the open fire has no block entity of its own; stationAt
			// answers for it without one
			case HAND_SKILLET -> false;
		};
	}

	// ------------------------------------------------------- station state

	/** Whether the station can run, or why it cannot. */
	public enum Use { READY, BUSY, COLD }

	/**
	 * Whether the station is idle and has heat, or can be given it.
	 * Reads the world only, writes nothing.
	 */
	public static Use useOf(Station station, Level level, BlockPos pos) {
		// be may be null. Method.invoke then throws NullPointerException for an instance method,
		// call returns null, and the wrappers read that as no heat and not idle.
		BlockEntity be = level.getBlockEntity(pos);
		boolean fire = switch (station) {
			// Heat counts when the station already has it, or when the block below is an unlit
			// hearth that light could ignite.
			case WOK -> potHasHeat(be, level) || canLight(level.getBlockState(pos.below()));
			case STEAMER -> steamerHasHeat(be, level) || canLight(level.getBlockState(pos.below()));
			case TEAPOT -> teapotHasHeat(be, level) || canLight(level.getBlockState(pos.below()));
			case STOCKPOT -> stockpotHasHeat(be, level) || canLight(level.getBlockState(pos.below()));
			// These stations need no heat.
			case SPIT, BOARD, MILLSTONE, TRAY, CUTTING_BOARD, TUB, BARREL, SHAKER -> true;
			// The stove is itself the hearth, so its own state at pos is checked.
			case STOVE -> isLit(level.getBlockState(pos)) || canLight(level.getBlockState(pos));
			case COOKING_POT -> FarmersCompat.potHeated(be) || FarmersCompat.canLightUnder(level, pos);
			case HAND_SKILLET -> {
				BlockState state = level.getBlockState(pos);
				yield isLit(state) || canLight(state);
			}
			case SKILLET -> FarmersCompat.skilletHeated(be) || FarmersCompat.canLightUnder(level, pos);
		};
		boolean idle = switch (station) {
			// Both must hold: status 0 alone could still leave oil or food in the pot.
			case WOK -> potStatus(be) == POT_PUT_INGREDIENT && potIsEmpty(be);
			case STOCKPOT -> stockpotStatus(be) == STOCKPOT_PUT_SOUP_BASE;
			case SPIT -> spitIsEmpty(be);
			// A steamer counts as idle only when no steamer is stacked directly above or below it.
			case STEAMER -> steamerIsEmpty(be)
					&& !level.getBlockState(pos.above()).is(blocks.get(Station.STEAMER))
					&& !level.getBlockState(pos.below()).is(blocks.get(Station.STEAMER));
			case BOARD -> boardIsEmpty(be);
			case MILLSTONE -> millstoneIsIdle(be);
			case TEAPOT -> teapotIsEmpty(be);
			// The tray counts as idle while any of its four slots is free.
			case TRAY -> trayFreeSlot(be) >= 0;
			case COOKING_POT -> FarmersCompat.potIsEmpty(be);
			case CUTTING_BOARD -> FarmersCompat.boardIsEmpty(be);
			case STOVE -> FarmersCompat.stoveIsEmpty(be);
			case SKILLET -> !FarmersCompat.skilletHasFood(be);
			case HAND_SKILLET -> true;
			case TUB -> true;
			case BARREL -> TavernCompat.barrelIsIdle(be);
			case SHAKER -> TavernCompat.shakerIsEmpty(be);
		};
		// For example, with idle false the answer is BUSY even with fire; with idle true and no
		// fire it is COLD.
		return !idle ? Use.BUSY : (fire ? Use.READY : Use.COLD);
	}

	/**
	 * Open fire has no station block, so it uses the campfire's name; a station without a block
	 * entry falls back to its key as text.
	 */
	public static Component displayName(Station station) {
		if (station == Station.HAND_SKILLET) {
			return Blocks.CAMPFIRE.getName();
		}
		Block block = blocks.get(station);
		return block == null ? Component.literal(station.key) : block.getName();
	}

	// ------------------------------------------------------------- the wok ---

	public static int potStatus(BlockEntity pot) {
		// The pattern match also covers null from a failed call, and gives -1.
		return call(potStatus, pot) instanceof Integer status ? status : -1;
	}

	public static boolean potIsEmpty(BlockEntity pot) {
		// Boolean.TRUE.equals turns null from a failed call into false; the other boolean wrappers
		// follow the same rule.
		return Boolean.TRUE.equals(call(potIsEmpty, pot));
	}

	public static boolean potHasHeat(BlockEntity pot, Level level) {
		return Boolean.TRUE.equals(call(potHasHeat, pot, level));
	}

	public static boolean potHasCarrier(BlockEntity pot) {
		return Boolean.TRUE.equals(call(potHasCarrier, pot));
	}

	public static ItemStack potResult(BlockEntity pot) {
		return call(potResult, pot) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
	}

	public static boolean placeOil(BlockEntity pot, Level level, LivingEntity user) {
		// A new single oil stack built here is passed, not the user's item, so the caller need not
		// hold oil.
		return Boolean.TRUE.equals(call(potPlaceOil, pot, level, user, new ItemStack(oilItem)));
	}

	public static boolean addIngredient(BlockEntity pot, Level level, LivingEntity user, ItemStack stack) {
		return Boolean.TRUE.equals(call(potAddIngredient, pot, level, user, stack));
	}

	/** One hit with the shovel, with a sizzle. */
	public static void stir(BlockEntity pot, Level level, LivingEntity user, ItemStack shovel) {
		// The result of the hit is ignored and the sizzle plays regardless. The pitch is 1 plus
		// the difference of two random floats times 0.8, so it lies between 0.2 and 1.8.
		call(potShovelHit, pot, level, user, shovel);
		level.playSound(null, pot.getBlockPos(), SoundEvents.FIRE_EXTINGUISH,
				SoundSource.BLOCKS, 0.5F, 1.0F + (level.random.nextFloat() - level.random.nextFloat()) * 0.8F);
	}

	public static boolean takeOut(BlockEntity pot, Level level, LivingEntity user, ItemStack held) {
		return Boolean.TRUE.equals(call(potTakeOut, pot, level, user, held));
	}

	public static ItemStack newShovel() {
		// shovelItem may be null when the wok did not resolve, so an empty stack is returned then.
		return works(Station.WOK) ? new ItemStack(shovelItem) : ItemStack.EMPTY;
	}

	public static ItemStack newOil() {
		return works(Station.WOK) ? new ItemStack(oilItem) : ItemStack.EMPTY;
	}

	// ----------------------------------------------------------- the stockpot

	public static int stockpotStatus(BlockEntity pot) {
		return call(stockpotStatus, pot) instanceof Integer status ? status : -1;
	}

	public static boolean stockpotHasHeat(BlockEntity pot, Level level) {
		return Boolean.TRUE.equals(call(stockpotHasHeat, pot, level));
	}

	public static boolean stockpotHasLid(BlockEntity pot) {
		return Boolean.TRUE.equals(call(stockpotHasLid, pot));
	}

	public static boolean stockpotLid(BlockEntity pot, Level level, LivingEntity user, ItemStack lid) {
		return Boolean.TRUE.equals(call(stockpotLidClick, pot, level, user, lid));
	}

	public static boolean stockpotAddBase(BlockEntity pot, Level level, LivingEntity user, ItemStack bucket) {
		return Boolean.TRUE.equals(call(stockpotAddBase, pot, level, user, bucket));
	}

	public static boolean stockpotAdd(BlockEntity pot, Level level, LivingEntity user, ItemStack stack) {
		return Boolean.TRUE.equals(call(stockpotAddIngredient, pot, level, user, stack));
	}

	public static boolean stockpotTakeOut(BlockEntity pot, Level level, LivingEntity user, ItemStack held) {
		return Boolean.TRUE.equals(call(stockpotTakeOut, pot, level, user, held));
	}

	public static int stockpotServingsLeft(BlockEntity pot) {
		// A failed call reads as no servings left.
		return call(stockpotTakeoutCount, pot) instanceof Integer count ? count : 0;
	}

	public static ItemStack stockpotResult(BlockEntity pot) {
		return call(stockpotResult, pot) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
	}

	public static ItemStack newLid() {
		// lidItem may be null when the stockpot did not resolve.
		return works(Station.STOCKPOT) ? new ItemStack(lidItem) : ItemStack.EMPTY;
	}

	// ---------------------------------------------------------------- the spit

	public static boolean spitIsEmpty(BlockEntity spit) {
		// Both fields must read as empty stacks; a failed read makes the spit count as not empty,
		// and so busy.
		return read(spitCookingItem, spit) instanceof ItemStack raw && raw.isEmpty()
				&& read(spitCookedItem, spit) instanceof ItemStack cooked && cooked.isEmpty();
	}

	/** Nothing left cooking and a cooked item waiting. */
	public static boolean spitIsDone(BlockEntity spit) {
		// Cook time at or below zero, an empty raw slot, and a cooked stack present must all hold.
		return read(spitCookTime, spit) instanceof Integer time && time <= 0
				&& read(spitCookingItem, spit) instanceof ItemStack raw && raw.isEmpty()
				&& read(spitCookedItem, spit) instanceof ItemStack cooked && !cooked.isEmpty();
	}

	public static boolean spitPut(BlockEntity spit, Level level, ItemStack stack) {
		return Boolean.TRUE.equals(call(spitPut, spit, level, stack));
	}

	public static boolean spitTake(BlockEntity spit, Level level, LivingEntity user) {
		return Boolean.TRUE.equals(call(spitTake, spit, level, user));
	}

	/**
	 * A block without a POWERED property never counts as turning.
	 */
	public static boolean spitTurning(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.hasProperty(BlockStateProperties.POWERED)
				&& state.getValue(BlockStateProperties.POWERED);
	}

	/**
	 * Writes only when the flag actually changes, and does so with a full block update.
	 */
	public static void turnSpit(Level level, BlockPos pos, boolean on) {
		BlockState state = level.getBlockState(pos);
		if (!state.hasProperty(BlockStateProperties.POWERED)) {
			return;
		}
		if (state.getValue(BlockStateProperties.POWERED) != on) {
			level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.POWERED, on));
		}
	}

	/**
	 * Stop the spit for the duration of an interaction, and return the state
	 * to switch it back on afterwards (null when it was already off).
	 *
	 * The flag is flipped without a neighbour update.
	 */
	public static @Nullable BlockState holdSpit(Level level, BlockPos pos) {
		// Must be paired with releaseSpit: releaseSpit writes the saved state back whole, so any
		// other change made to this block in between is replaced.
		BlockState state = level.getBlockState(pos);
		if (state.hasProperty(BlockStateProperties.POWERED)
				&& state.getValue(BlockStateProperties.POWERED)) {
			level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, false), QUIET_UPDATE);
			return state;
		}
		return null;
	}

	public static void releaseSpit(Level level, BlockPos pos, BlockState turning) {
		// turning is the state holdSpit returned; callers skip this call when holdSpit gave null.
		level.setBlock(pos, turning, QUIET_UPDATE);
	}

	// ------------------------------------------------------------- the steamer

	public static boolean steamerHasHeat(BlockEntity steamer, Level level) {
		return Boolean.TRUE.equals(call(steamerHasHeat, steamer, level));
	}

	public static boolean steamerIsEmpty(BlockEntity steamer) {
		// A failed call makes the steamer count as not empty.
		if (!(call(steamerItems, steamer) instanceof List<?> items)) {
			return false;
		}
		for (Object item : items) {
			if (item instanceof ItemStack stack && !stack.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public static boolean steamerIsDone(BlockEntity steamer) {
		// Every non-empty slot must carry -1, and at least one slot must hold food. For example,
		// stacks [bun, empty, bun] with times [-1, 0, -1] give true, but times [-1, 0, 40] give
		// false. An all-empty steamer gives false through any.
		if (!(call(steamerItems, steamer) instanceof List<?> items)
				|| !(call(steamerCookingTime, steamer) instanceof int[] times)) {
			return false;
		}
		boolean any = false;
		for (int i = 0; i < items.size() && i < times.length; i++) {
			if (items.get(i) instanceof ItemStack stack && !stack.isEmpty()) {
				// -1 marks a finished slot
				if (times[i] != -1) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}

	public static boolean steamerPlace(BlockEntity steamer, Level level, LivingEntity user, ItemStack stack) {
		return Boolean.TRUE.equals(call(steamerPlace, steamer, level, user, stack));
	}

	public static boolean steamerTake(BlockEntity steamer, Level level, LivingEntity user) {
		return Boolean.TRUE.equals(call(steamerTake, steamer, level, user));
	}

	public static boolean steamerHasLid(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// The property is found by name at run time, so a block without has_lid reads as having no
		// lid.
		BooleanProperty lid = flag(state, "has_lid");
		return lid != null && state.getValue(lid);
	}

	public static void setSteamerLid(Level level, BlockPos pos, boolean on) {
		BlockState state = level.getBlockState(pos);
		BooleanProperty lid = flag(state, "has_lid");
		if (lid == null || state.getValue(lid) == on) {
			return;
		}
		// The lid sound plays only when the flag really changed, because of the early return
		// above.
		level.setBlock(pos, state.setValue(lid, on), Block.UPDATE_ALL);
		level.playSound(null, pos, SoundEvents.BAMBOO_WOOD_TRAPDOOR_CLOSE,
				SoundSource.BLOCKS, 0.6F, 1.0F);
	}

	/**
	 * Returns the first boolean property with that name, or null when the state has none.
	 */
	static @Nullable BooleanProperty flag(BlockState state, String name) {
		for (Property<?> property : state.getProperties()) {
			if (property instanceof BooleanProperty bool && property.getName().equals(name)) {
				return bool;
			}
		}
		return null;
	}

	// ------------------------------------------------------------- the board

	public static boolean boardIsEmpty(BlockEntity board) {
		// A failed call makes the board count as not empty.
		return call(boardStack, board) instanceof ItemStack stack && stack.isEmpty();
	}

	public static boolean boardPut(BlockEntity board, Level level, LivingEntity user, ItemStack stack) {
		return Boolean.TRUE.equals(call(boardPut, board, level, user, stack));
	}

	public static boolean boardCut(BlockEntity board, Level level, LivingEntity user, ItemStack knife) {
		return Boolean.TRUE.equals(call(boardCut, board, level, user, knife));
	}

	public static boolean boardCutThrough(BlockEntity board) {
		// For example, 3 cuts done of 3 wanted gives true; if either call fails, the answer is
		// false.
		return call(boardCutsDone, board) instanceof Integer done
				&& call(boardCutsWanted, board) instanceof Integer wanted && done >= wanted;
	}

	public static ItemStack newKnife() {
		return works(Station.BOARD) ? new ItemStack(knifeItem) : ItemStack.EMPTY;
	}

	// ---------------------------------------------------------------- the mill

	public static boolean millstoneIsIdle(BlockEntity millstone) {
		// hasEntity must be explicitly FALSE, because null from a failed call would otherwise read
		// as no entity. The input must be empty and the output empty too.
		return Boolean.FALSE.equals(call(millstoneHasEntity, millstone))
				&& call(millstoneInput, millstone) instanceof ItemStack input && input.isEmpty()
				&& Boolean.TRUE.equals(call(millstoneOutputEmpty, millstone));
	}

	public static boolean millstonePut(BlockEntity millstone, Level level, ItemStack stack) {
		return Boolean.TRUE.equals(call(millstonePut, millstone, level, stack));
	}

	public static void millstoneBind(BlockEntity millstone, LivingEntity entity) {
		call(millstoneBind, millstone, entity);
	}

	public static void millstoneUnbind(BlockEntity millstone) {
		call(millstoneUnbind, millstone);
	}

	public static boolean millstoneBoundTo(BlockEntity millstone, LivingEntity entity) {
		return Boolean.TRUE.equals(call(millstoneBoundTo, millstone, entity));
	}

	public static boolean millstoneHasOutput(BlockEntity millstone) {
		// Only an explicit FALSE counts; a failed call reads as no output.
		return Boolean.FALSE.equals(call(millstoneOutputEmpty, millstone));
	}

	/**
	 * Takes up to the slot limit from every output slot for real, not as a simulation.
	 * resetWhenTakeout is called afterwards even if the outputs could not be read.
	 */
	public static List<ItemStack> millstoneTakeOutput(BlockEntity millstone) {
		List<ItemStack> out = new ArrayList<>();
		if (call(millstoneOutputs, millstone) instanceof IItemHandler outputs) {
			for (int slot = 0; slot < outputs.getSlots(); slot++) {
				ItemStack taken = outputs.extractItem(slot, outputs.getSlotLimit(slot), false);
				if (!taken.isEmpty()) {
					out.add(taken);
				}
			}
		}
		call(millstoneReset, millstone);
		return out;
	}

	// ---------------------------------------------------------------- the tea

	public static int teapotStatus(BlockEntity teapot) {
		return call(teapotStatus, teapot) instanceof Integer status ? status : -1;
	}

	public static boolean teapotHasHeat(BlockEntity teapot, Level level) {
		return Boolean.TRUE.equals(call(teapotHasHeat, teapot, level));
	}

	public static boolean teapotIsEmpty(BlockEntity teapot) {
		// The fluid id is turned into text and compared with NO_TEA_FLUID, so a failed call (null)
		// does not count as empty.
		return teapotStatus(teapot) == TEAPOT_PUT_INGREDIENT
				&& call(teapotInput, teapot) instanceof ItemStack input && input.isEmpty()
				&& NO_TEA_FLUID.equals(String.valueOf(call(teapotFluidId, teapot)));
	}

	public static boolean teapotAddFluid(BlockEntity teapot, Level level, LivingEntity user, ItemStack bucket) {
		return Boolean.TRUE.equals(call(teapotAddFluid, teapot, level, user, bucket));
	}

	public static boolean teapotAdd(BlockEntity teapot, Level level, LivingEntity user, ItemStack stack) {
		return Boolean.TRUE.equals(call(teapotAddIngredient, teapot, level, user, stack));
	}

	public static ItemStack teapotResult(BlockEntity teapot) {
		return call(teapotResult, teapot) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
	}

	public static boolean teapotTake(BlockEntity teapot, Level level, LivingEntity user) {
		return Boolean.TRUE.equals(call(teapotTake, teapot, level, user));
	}

	// -------------------------------------------------------------- the tray

	public static int trayFreeSlot(BlockEntity tray) {
		// Returns the first empty slot from 0 to 3, or -1. Because trayItem turns a failed read
		// into an empty stack, such a slot counts as free.
		for (int slot = 0; slot < TRAY_SLOTS; slot++) {
			if (trayItem(tray, slot).isEmpty()) {
				return slot;
			}
		}
		return -1;
	}

	public static ItemStack trayItem(BlockEntity tray, int slot) {
		return call(trayItem, tray, slot) instanceof ItemStack stack ? stack : ItemStack.EMPTY;
	}

	public static boolean trayPut(BlockEntity tray, Level level, LivingEntity user, ItemStack stack, int slot) {
		return Boolean.TRUE.equals(call(trayPut, tray, level, user, stack, slot));
	}

	public static boolean trayTake(BlockEntity tray, Level level, LivingEntity user, int slot) {
		return Boolean.TRUE.equals(call(trayTake, tray, level, user, slot, true));
	}

	/** Needs open sky and no rain. */
	public static boolean trayCanDry(Level level, BlockPos pos) {
		// The sky is checked from the block above the tray, and any rain in the level blocks
		// drying.
		return !level.isRaining() && level.canSeeSky(pos.above());
	}

	// ------------------------------------------------------- heat sources ----

	public static boolean isLit(BlockState state) {
		// A block without a LIT property never counts as lit.
		return state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT);
	}

	public static boolean isHearth(BlockState state) {
		// Any CampfireBlock counts, as do the two stove ids matched by their text form.
		return state.getBlock() instanceof CampfireBlock
				|| STOVE_IDS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
	}

	/** Lightable, and not yet burning. */
	public static boolean canLight(BlockState state) {
		// For example, an unlit campfire gives true, a lit one false, and a block that has LIT but
		// is not a hearth gives false.
		return state.hasProperty(BlockStateProperties.LIT)
				&& !state.getValue(BlockStateProperties.LIT)
				&& isHearth(state);
	}

	/** Set the hearth burning the way flint and steel does: the flag and the sound. */
	public static boolean light(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		if (!canLight(state)) {
			return false;
		}
		// The flag is set with a full update, then the sound plays with a pitch between 0.8 and
		// 1.2.
		level.setBlockAndUpdate(pos, state.setValue(BlockStateProperties.LIT, true));
		level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS,
				1.0F, level.random.nextFloat() * 0.4F + 0.8F);
		return true;
	}

	// ------------------------------------------------- reflection plumbing ---

	static @Nullable Object call(Method method, Object target, Object... args) {
		// A failure inside the target is logged by its cause; a reflection failure, such as a
		// wrong argument or a null target, is logged whole. Both return null, as does a void
		// method, so callers' type checks fall back to their defaults.
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			ZallaBex.LOGGER.warn("[Whispers][cookery] {} threw: {}", method.getName(), String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException | RuntimeException e) {
			// stale bridge, not a logic error
			ZallaBex.LOGGER.warn("[Whispers][cookery] could not call {}: {}", method.getName(), e.toString());
		}
		return null;
	}

	/**
	 * A failed read logs the field name and returns null, which the spit checks treat as not
	 * matching.
	 */
	private static @Nullable Object read(Field field, Object target) {
		try {
			return field.get(target);
		} catch (ReflectiveOperationException | RuntimeException e) {
			ZallaBex.LOGGER.warn("[Whispers][cookery] could not read {}: {}", field.getName(), e.toString());
			return null;
		}
	}
}
