// Stand-in for FML's ModContainer: one loaded mod, its extension points and configs.
package net.neoforged.fml;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public abstract class ModContainer {
    protected final String modId;
    protected final IModInfo modInfo;
    private final Map<Class<? extends IExtensionPoint>, IExtensionPoint> extensionPoints = new IdentityHashMap<>();

    protected ModContainer(IModInfo info) {
        this.modId = info.getModId();
        this.modInfo = info;
    }

    public final String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable((T) extensionPoints.get(point));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        String fileName = String.format(Locale.ROOT, "%s-%s.toml", modId, type.extension());
        ConfigTracker.INSTANCE.registerConfig(type, configSpec, this, fileName);
    }
}
