// Stand-in for the host's mod loading (FML on the physical client): mod containers, the mod bus, subscribers, registries and the loading events.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.zallabex.ZallaBex;
import com.zallabex.ZallaBexClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Mods load once per process, as in the game. Each start points the paths, the loaded-mod list
 * and the configs at its own game directory and makes a new client instance.
 */
final class Loader {
    // Vanilla translations the stand-in knows; other vanilla item/block/entity names are made from their ids.
    private static final Map<String, String> VANILLA_LANG = Map.of(
            "chat.type.text", "<%s> %s",
            "command.failed", "An unexpected error occurred trying to execute that command",
            "permissions.requires.player", "A player is required to run this command here",
            "container.inventory", "Inventory",
            "key.use", "Use Item/Place Block",
            "key.categories.gameplay", "Gameplay");

    static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    static final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> MENU_SCREENS = new HashMap<>();
    static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    static final Map<ResourceLocation, TicketController> TICKET_CONTROLLERS = new LinkedHashMap<>();
    static final Map<ResourceKey<CreativeModeTab>, BuildCreativeModeTabContentsEvent> TAB_CONTENTS = new LinkedHashMap<>();

    private static IEventBus modBus;
    private static ModContainer zallabex;
    private static RegistryAccess.Frozen registryAccess;

    private Loader() {
    }

    static Minecraft start(Path gameDir, List<String> otherMods, String playerName) {
        FMLPaths.loadAbsolutePaths(gameDir);
        if (zallabex == null) {
            zallabex = container(ZallaBex.MODID, modVersion(ZallaBex.MODID));
        }
        List<ModContainer> mods = new ArrayList<>();
        mods.add(zallabex);
        for (String id : otherMods) {
            mods.add(container(id, "0"));
        }
        ModList.of(mods);
        // The client instance exists before the mods load: client setup reads its user.
        Minecraft mc = new Minecraft(gameDir.toFile(), new User(playerName), new Window(0L, 854, 480));
        if (modBus == null) {
            loadMods();
        } else {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        }
        // The stand-ins of the other mods listed, after the built-in registries are up.
        OtherMods.load(otherMods);
        setUpClient(mc);
        return mc;
    }

    static RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    private static void loadMods() {
        BuiltInRegistries.bootStrap();
        NeoForgeRegistries.ATTACHMENT_TYPES.key();
        Language.inject(language());
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new ZallaBex(bus, zallabex);
        new ZallaBexClient(zallabex);
        registerSubscribers(bus, ZallaBex.class);
        // Only COMMON configs are loaded, both here and at 337 on later starts. FML on the
        // physical client also loads each mod's CLIENT configs while mods load.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            bus.post(new RegisterEvent(registry.key(), registry));
        }
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        bus.post(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        bus.post(new RegisterTicketControllersEvent(TICKET_CONTROLLERS));
        bus.post(new RegisterPayloadHandlersEvent());
        bus.post(new FMLCommonSetupEvent());
        bus.post(new FMLClientSetupEvent());
        bus.post(new RegisterKeyMappingsEvent(KEY_MAPPINGS));
        bus.post(new RegisterMenuScreensEvent(MENU_SCREENS));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        bus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        providers.forEach(Loader::registerRenderer);
        bus.post(new RegisterClientReloadListenersEvent(RELOAD_LISTENERS));
        for (ResourceKey<CreativeModeTab> tab : creativeTabs()) {
            // Each tab's contents event is posted once, at load, and its result is kept in
            // TAB_CONTENTS. The game fires this event again whenever it rebuilds creative tab
            // contents, for example when enabled features or operator status change.
            TAB_CONTENTS.put(tab, bus.post(new BuildCreativeModeTabContentsEvent(tab)));
        }
        registryAccess = dataRegistries();
        modBus = bus;
    }

    @SuppressWarnings("unchecked")
    private static void registerRenderer(EntityType<?> type, EntityRendererProvider<?> provider) {
        EntityRenderers.register((EntityType<Entity>) type, (EntityRendererProvider<Entity>) provider);
    }

    // Per client instance: its key mappings, entity renderers (and their layers), and one run of the reload listeners.
    private static void setUpClient(Minecraft mc) {
        List<KeyMapping> keys = new ArrayList<>(Arrays.asList(mc.options.keyMappings));
        keys.addAll(KEY_MAPPINGS);
        mc.options.keyMappings = keys.toArray(new KeyMapping[0]);
        ResourceManager resources = new ResourceManager() {
        };
        mc.getEntityRenderDispatcher().onResourceManagerReload(resources);
        modBus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().getEntityRenderers()));
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : RELOAD_LISTENERS) {
            // Each listener runs to completion on the calling thread, one after another, because
            // the barrier completes at once and both executors are Runnable::run. In the game, the
            // preparation stage runs on a background executor, and all listeners meet at the
            // barrier before any of them applies.
            listener.reload(barrier, resources, Runnable::run, Runnable::run).join();
        }
    }

    // F3+T: the resources are reloaded; the renderers are rebuilt and every client reload listener runs again.
    static void reloadResources(Minecraft mc) {
        ResourceManager resources = new ResourceManager() {
        };
        mc.getEntityRenderDispatcher().onResourceManagerReload(resources);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : RELOAD_LISTENERS) {
            listener.reload(barrier, resources, Runnable::run, Runnable::run).join();
        }
    }

    // ---- mods ----

    private static ModContainer container(String modId, String version) {
        ArtifactVersion parsed = new DefaultArtifactVersion(version);
        return new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return parsed;
            }
        }) {
        };
    }

    // The version the mod declares in its META-INF/neoforge.mods.toml.
    private static String modVersion(String modId) {
        try (InputStream in = Loader.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) {
                return "0";
            }
            Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            List<Config> mods = toml.get("mods");
            for (Config mod : mods) {
                if (modId.equals(mod.get("modId"))) {
                    return String.valueOf(mod.<Object>get("version"));
                }
            }
            return "0";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Static @SubscribeEvent methods of the mod's @EventBusSubscriber classes, each on the bus its event type belongs to.
    private static void registerSubscribers(IEventBus bus, Class<?> modClass) {
        String mixins = mixinPackage();
        for (String name : classNames(modClass)) {
            if (mixins != null && name.startsWith(mixins + ".")) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                continue;
            }
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe != null && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                    Class<?> event = method.getParameterTypes()[0];
                    addListener(IModBusEvent.class.isAssignableFrom(event) ? bus : NeoForge.EVENT_BUS, method, subscribe, event);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void addListener(IEventBus bus, Method method, SubscribeEvent subscribe, Class<?> event) {
        method.setAccessible(true);
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class<Event>) event, e -> {
            try {
                method.invoke(null, e);
            } catch (InvocationTargetException ex) {
                if (ex.getCause() instanceof RuntimeException re) {
                    throw re;
                }
                if (ex.getCause() instanceof Error err) {
                    throw err;
                }
                throw new IllegalStateException(ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    // The package named in the mod's mixin config: those classes are mixins, not code to load.
    private static String mixinPackage() {
        try (InputStream in = Loader.class.getResourceAsStream("/" + ZallaBex.MODID + ".mixins.json")) {
            if (in == null) {
                return null;
            }
            JsonElement pkg = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("package");
            return pkg == null ? null : pkg.getAsString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Class names under the mod class's package root, read from the directory or jar it was loaded from.
    private static List<String> classNames(Class<?> modClass) {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        TreeSet<String> names = new TreeSet<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path base = root.resolve(prefix);
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(className(root.relativize(p).toString().replace('\\', '/'))));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry entry : jar.stream().toList()) {
                        if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".class")) {
                            names.add(className(entry.getName()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    // The mod's own classes (loaded, not initialised).
    static List<Class<?>> modClasses() {
        List<Class<?>> out = new ArrayList<>();
        for (String name : classNames(ZallaBex.class)) {
            try {
                out.add(Class.forName(name, false, ZallaBex.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                // not loadable on this side
            }
        }
        return out;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    // The registered creative tabs and the vanilla ones (CreativeModeTabs' keys).
    private static List<ResourceKey<CreativeModeTab>> creativeTabs() {
        List<ResourceKey<CreativeModeTab>> tabs = new ArrayList<>(keysIn(CreativeModeTabs.class));
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            tabs.add(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id));
        }
        return tabs;
    }

    // ---- data registries (biomes, damage types) next to the built-in ones ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegistryAccess.Frozen dataRegistries() {
        MappedRegistry<Registry<?>> root = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
        for (ResourceLocation id : BuiltInRegistries.REGISTRY.keySet()) {
            root.register(ResourceKey.create(root.key(), id), BuiltInRegistries.REGISTRY.get(id));
        }
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        for (ResourceKey<Biome> key : Loader.<Biome>keysIn(Biomes.class)) {
            biomes.register(key, new Biome());
        }
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        for (ResourceKey<DamageType> key : Loader.<DamageType>keysIn(DamageTypes.class)) {
            // Each damage type takes the key's path as its message id and gets exhaustion 0.1.
            // Vanilla's data gives several types camel-case message ids, such as inFire for
            // in_fire, and sets exhaustion per type.
            damageTypes.register(key, new DamageType(key.location().getPath(), 0.1F));
        }
        // Vanilla data: /kill gets through a creative player's invulnerability.
        damageTypes.bindTag(DamageTypeTags.BYPASSES_INVULNERABILITY, List.of(damageTypes.get(DamageTypes.GENERIC_KILL)));
        root.register(ResourceKey.create(root.key(), Registries.BIOME.location()), biomes);
        root.register(ResourceKey.create(root.key(), Registries.DAMAGE_TYPE.location()), damageTypes);
        return RegistryAccess.fromRegistryOfRegistries((Registry) root);
    }

    // The ResourceKey constants a vanilla key-holder class declares.
    @SuppressWarnings("unchecked")
    private static <T> List<ResourceKey<T>> keysIn(Class<?> holder) {
        List<ResourceKey<T>> keys = new ArrayList<>();
        for (Field field : holder.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    field.setAccessible(true);
                    keys.add((ResourceKey<T>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return keys;
    }

    // ---- language ----

    private static Language language() {
        Map<String, String> table = new HashMap<>(VANILLA_LANG);
        // The mod's translations, and those the stand-in mods ship.
        for (String namespace : OtherMods.withLanguage(ZallaBex.MODID)) {
            try (InputStream in = Loader.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
                if (in != null) {
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        json.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                String text = table.get(key);
                // A key missing from the table gets a name built from its id, or else the default.
                // The game reads every vanilla key from its own en_us.json, so a built name can
                // differ from the game's text, for example Tnt instead of TNT for
                // item.minecraft.tnt.
                return text != null ? text : vanillaName(key, defaultValue);
            }
        };
    }

    // "item.minecraft.oak_log" -> "Oak Log" (also block. and entity.); anything else falls back.
    private static String vanillaName(String key, String fallback) {
        String[] parts = key.split("\\.");
        if (parts.length != 3 || !parts[1].equals("minecraft") || !List.of("item", "block", "entity").contains(parts[0])) {
            return fallback;
        }
        StringBuilder out = new StringBuilder();
        for (String word : parts[2].split("_")) {
            if (!word.isEmpty()) {
                out.append(out.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        return out.toString();
    }
}
