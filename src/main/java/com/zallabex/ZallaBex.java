package com.zallabex;

import com.mojang.logging.LogUtils;
import com.zallabex.ai.actions.CarrySafety;
import com.zallabex.ai.actions.DropCatch;
import com.zallabex.ai.actions.ForcedDamage;
import com.zallabex.ai.triggers.BehaviorMirrorTrigger;
import com.zallabex.building.BlueprintLibrary;
import com.zallabex.building.PlacedBlocks;
import com.zallabex.command.WhispersCommand;
import com.zallabex.entity.SeatEntity;
import com.zallabex.entity.WhispersEntity;
import com.zallabex.feeding.FeedHandler;
import com.zallabex.interaction.BonkListener;
import com.zallabex.interaction.CompanionInteractGuard;
import com.zallabex.interaction.GestureInvites;
import com.zallabex.interaction.GestureRequests;
import com.zallabex.interaction.PlayerBonds;
import com.zallabex.inventory.CompanionMenu;
import com.zallabex.marriage.MarriageHandler;
import com.zallabex.music.Ensemble;
import com.zallabex.net.Brain;
import com.zallabex.net.ReplyPacer;
import com.zallabex.net.TableTalk;
import com.zallabex.perception.CombatReflex;
import com.zallabex.perception.HealReflex;
import com.zallabex.perception.HungerReflex;
import com.zallabex.perception.PlayerLifecycleListener;
import com.zallabex.perception.PlayerMiningTracker;
import com.zallabex.perception.TauntListener;
import com.zallabex.perception.WorldEventListener;
import com.zallabex.presence.CompanionChunkLoader;
import com.zallabex.presence.CompanionPresence;
import com.zallabex.presence.VirtualExpedition;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

// The value here should match an entry in the META-INF/neoforge.mods.toml file
@Mod(ZallaBex.MODID)
public class ZallaBex {
    /**
     * Also the namespace of every DeferredRegister below and the modid of ZallaBexClient.
     * Changing it renames every registry id this mod owns.
     */
    public static final String MODID = "zallabex";

    // Directly reference a slf4j logger
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final String COMPANION_DROP_TAG = "koamc_companion_drop";

    // Create a Deferred Register to hold Blocks which will all be registered under the "zallabex" namespace
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    // Create a Deferred Register to hold Items which will all be registered under the "zallabex" namespace
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    // Create a Deferred Register to hold CreativeModeTabs which will all be registered under the "zallabex" namespace
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);
    // Companion and seat entity types; the companion's attributes are wired up here and its renderer in ZallaBexClient.
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    // Menu type behind the companion inventory screen.
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(Registries.MENU, MODID);
    /**
     * "companion" is also the entity id. Ids only have to be unique within one registry, so the
     * two do not clash.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CompanionMenu>> COMPANION_MENU =
            MENU_TYPES.register("companion", () -> new MenuType<>(
                    (windowId, inv) -> new CompanionMenu(windowId, inv),
                    FeatureFlags.VANILLA_SET));

    // Companion entity, player-sized (0.6 x 1.8). noSave: the entity itself is not written
    // to the world.
    public static final DeferredHolder<EntityType<?>, EntityType<WhispersEntity>> WHISPERS_COMPANION =
            ENTITY_TYPES.register("companion", () -> EntityType.Builder
                    .of(WhispersEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .ridingOffset(-0.35F)
                    .noSave()
                    .build("companion"));

    // Internal seat entity. Tiny bbox keeps it from blocking player movement; never saved
    // and not summonable.
    public static final DeferredHolder<EntityType<?>, EntityType<SeatEntity>> SEAT =
            ENTITY_TYPES.register("seat", () -> EntityType.Builder
                    .of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F)
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(8)
                    .build("seat"));

    // Creates a new Block, an Item for the block, a Food item, and a CreativeModeTab.
    public static final DeferredBlock<Block> EXAMPLE_BLOCK = BLOCKS.registerSimpleBlock("example_block", BlockBehaviour.Properties.of().mapColor(MapColor.STONE));
    /**
     * The block item takes the same id as the block. Taking the DeferredBlock rather than a Block
     * lets the block be resolved at registration time.
     */
    public static final DeferredItem<BlockItem> EXAMPLE_BLOCK_ITEM = ITEMS.registerSimpleBlockItem("example_block", EXAMPLE_BLOCK);
    /**
     * Registered as "example_item"; the field name plays no part in the id. Each effect lasts 600
     * ticks (30 s) and is always applied (chance 1.0). Amplifier 2 means level III. Nutrition 20
     * fills an empty hunger bar, and alwaysEdible allows eating at full hunger.
     */
    public static final DeferredItem<Item> MEGA_MEAL = ITEMS.registerSimpleItem("example_item", new Item.Properties()
            .food(new FoodProperties.Builder()
                    .alwaysEdible()
                    .nutrition(20)
                    .saturationModifier(1.0F)
                    .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 2), 1.0F)
                    .effect(() -> new MobEffectInstance(MobEffects.JUMP, 600, 2), 1.0F)
                    .effect(() -> new MobEffectInstance(MobEffects.SLOW_FALLING, 600, 0), 1.0F)
                    .build()));

    // Creates a creative tab with the id "zallabex:example_tab" for the example item, that is placed after the combat tab
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> KOA_TAB = CREATIVE_MODE_TABS.register("example_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.zallabex")) //The language key for the title of your CreativeModeTab
            .withTabsBefore(CreativeModeTabs.COMBAT)
            .icon(() -> MEGA_MEAL.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // The only item in this tab, and also the tab's icon.
                output.accept(MEGA_MEAL.get()); // Add the example item to the tab. For your own tabs, this method is preferred over the event
            }).build());

    // The constructor for the mod class is the first code that is run when your mod is loaded.
    // FML will recognize some parameter types like IEventBus or ModContainer and pass them in automatically.
    public ZallaBex(IEventBus modEventBus, ModContainer modContainer) {
        // Register the commonSetup method for modloading
        modEventBus.addListener(this::commonSetup);

        // Register the Deferred Register to the mod event bus so blocks get registered
        BLOCKS.register(modEventBus);
        // Register the Deferred Register to the mod event bus so items get registered
        ITEMS.register(modEventBus);
        // Register the Deferred Register to the mod event bus so tabs get registered
        CREATIVE_MODE_TABS.register(modEventBus);
        // Register the Deferred Register to the mod event bus so entity types get registered
        ENTITY_TYPES.register(modEventBus);
        // Register the Deferred Register to the mod event bus so menu types get registered
        MENU_TYPES.register(modEventBus);
        // Attachment types used by PlacedBlocks.
        PlacedBlocks.ATTACHMENT_TYPES.register(modEventBus);
        // Attribute set for the companion entity.
        modEventBus.addListener(this::onEntityAttributeCreation);
        // Ticket controller that lets the companion keep chunks loaded.
        modEventBus.addListener(this::onRegisterTicketControllers);

        // Register ourselves for server and other game events we are interested in.
        // Note that this is necessary if and only if we want *this* class (ZallaBex) to respond directly to events.
        // Do not add this line if there are no @SubscribeEvent-annotated functions in this class, like onServerStarting() below.
        NeoForge.EVENT_BUS.register(this);
        // Game-event listeners.
        NeoForge.EVENT_BUS.register(WorldEventListener.class);
        // Registering a Class subscribes only its static @SubscribeEvent methods. Instance methods
        // in these classes are not called.
        NeoForge.EVENT_BUS.register(FeedHandler.class);
        NeoForge.EVENT_BUS.register(MarriageHandler.class);
        NeoForge.EVENT_BUS.register(CombatReflex.class);
        NeoForge.EVENT_BUS.register(ForcedDamage.class);
        NeoForge.EVENT_BUS.register(TauntListener.class);
        NeoForge.EVENT_BUS.register(GestureRequests.class);
        NeoForge.EVENT_BUS.register(PlayerBonds.class);
        NeoForge.EVENT_BUS.register(GestureInvites.class);
        NeoForge.EVENT_BUS.register(HealReflex.class);
        NeoForge.EVENT_BUS.register(HungerReflex.class);
        NeoForge.EVENT_BUS.register(BehaviorMirrorTrigger.class);
        NeoForge.EVENT_BUS.register(PlayerMiningTracker.class);
        NeoForge.EVENT_BUS.register(CompanionPresence.class);
        NeoForge.EVENT_BUS.register(Brain.class);
        NeoForge.EVENT_BUS.register(TableTalk.class);
        NeoForge.EVENT_BUS.register(VirtualExpedition.class);
        NeoForge.EVENT_BUS.register(ReplyPacer.class);
        NeoForge.EVENT_BUS.register(PlayerLifecycleListener.class);
        NeoForge.EVENT_BUS.register(BonkListener.class);
        NeoForge.EVENT_BUS.register(Ensemble.class);
        NeoForge.EVENT_BUS.register(CompanionInteractGuard.class);
        NeoForge.EVENT_BUS.register(DropCatch.class);
        NeoForge.EVENT_BUS.register(PlacedBlocks.class);
        NeoForge.EVENT_BUS.register(CarrySafety.class);

        // Register the item to a creative tab
        modEventBus.addListener(this::addCreative);

        // Register our mod's ModConfigSpec so that FML can create and load the config file for us
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    // Registers the companion entity's attribute set.
    private void onEntityAttributeCreation(final EntityAttributeCreationEvent event) {
        // A living entity type with no attribute set cannot be created. Without this entry the
        // companion fails to spawn.
        event.put(WHISPERS_COMPANION.get(),
            WhispersEntity.createAttributes().build());
    }

    // Registers the companion's chunk-loading ticket controller.
    private void onRegisterTicketControllers(final RegisterTicketControllersEvent event) {
        // Controllers have to be registered during this mod-loading event, before any world
        // creates tickets with them.
        event.register(CompanionChunkLoader.TICKET_CONTROLLER);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // Some common setup code
        LOGGER.info("HELLO FROM COMMON SETUP");

        // When false, only the dirt line is skipped; the other log lines still run.
        if (Config.LOG_DIRT_BLOCK.getAsBoolean()) {
            LOGGER.info("DIRT BLOCK >> {}", BuiltInRegistries.BLOCK.getKey(Blocks.DIRT));
        }

        LOGGER.info("{}{}", Config.MAGIC_NUMBER_INTRODUCTION.get(), Config.MAGIC_NUMBER.getAsInt());

        // An empty list logs nothing.
        Config.ITEM_STRINGS.get().forEach((item) -> LOGGER.info("ITEM >> {}", item));
    }

    // Add the example block item to the building blocks tab
    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so comparing with == is enough here.
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
            // The block item is added to this vanilla tab only; it is not part of KOA_TAB.
            event.accept(EXAMPLE_BLOCK_ITEM);
        }
    }

    // You can use SubscribeEvent and let the Event Bus discover methods to call
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // On the integrated server this fires again for every world that is opened.
        LOGGER.info("HELLO from server starting");
        // Blueprints are loaded relative to the server directory.
        Path gameDir = event.getServer().getServerDirectory();
        // The server directory is used rather than a world folder, so every world run from this
        // install shares one blueprint set. init runs again on each server start.
        BlueprintLibrary.init(gameDir);
    }

    // Registers the mod's commands.
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Fires every time the server builds its command tree, including on /reload, and each time
        // with a new dispatcher. register must therefore be safe to run more than once.
        WhispersCommand.register(event.getDispatcher());
    }
}
