// Stand-in for the Mixin loader's work at an injection point: a stand-in method's return runs the mod's @Inject(at = RETURN) handlers aimed at it (from the mod's mixin config).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinHooks {
    private static List<Class<?>> mixins;

    private MixinHooks() {
    }

    // Runs each static handler injected at RETURN of target.method, then gives back the (possibly replaced) return value.
    @SuppressWarnings("unchecked")
    public static <R> R atReturn(String target, String method, R returned, Object... args) {
        CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, true, returned);
        for (Class<?> mixin : mixins()) {
            if (!targets(mixin, target)) continue;
            for (Method h : mixin.getDeclaredMethods()) {
                Inject inject = h.getAnnotation(Inject.class);
                if (inject == null || !java.lang.reflect.Modifier.isStatic(h.getModifiers())
                        || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("RETURN"))
                        || Arrays.stream(inject.method()).noneMatch(s -> s.equals(method) || s.startsWith(method + "("))) {
                    continue;
                }
                Object[] call = Arrays.copyOf(args, args.length + 1);
                call[args.length] = cir;
                try {
                    h.setAccessible(true);
                    h.invoke(null, call);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("mixin handler " + mixin.getName() + "." + h.getName() + " failed", e);
                }
            }
        }
        return cir.getReturnValue();
    }

    // @Mixin is kept only in the class file, so its targets are read from there (the name sits in the constant pool).
    private static boolean targets(Class<?> mixin, String target) {
        try (var in = mixin.getResourceAsStream("/" + mixin.getName().replace('.', '/') + ".class")) {
            return in != null && new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(target);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static synchronized List<Class<?>> mixins() {
        if (mixins != null) return mixins;
        List<Class<?>> out = new ArrayList<>();
        try (Reader r = new InputStreamReader(MixinHooks.class.getResourceAsStream("/zallabex.mixins.json"), StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(r).getAsJsonObject();
            String pkg = config.get("package").getAsString();
            for (String side : List.of("mixins", "client")) {
                JsonArray names = config.has(side) ? config.getAsJsonArray(side) : new JsonArray();
                for (JsonElement name : names) {
                    out.add(Class.forName(pkg + "." + name.getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the mod's mixin config", e);
        }
        mixins = out;
        return out;
    }
}
