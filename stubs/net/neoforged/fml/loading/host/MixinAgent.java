// Stand-in for NeoForge's loader applying mixins: a Java agent that boots the served Mixin library
// for a plain class path, adds the mod's mixin config and MixinExtras, and transforms classes as
// they load.
package net.neoforged.fml.loading.host;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    /** Every class the system class loader has loaded since the agent started, by binary name. */
    public static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private static IMixinTransformer transformer;
    private static final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

    /**
     * With a side as the agent's argument, Mixin boots before any class of the game can load, so no
     * mixin target is linked unmixed; without one, the host boots it before it touches the game.
     */
    public static void premain(String side, Instrumentation inst) {
        inst.addTransformer(new MixinAgent());
        if (side != null && !side.isEmpty()) boot(side);
    }

    /** Boots Mixin for one side ("CLIENT" or "SERVER"): only the client list of the config applies on a client. */
    public static synchronized void boot(String side) {
        if (transformer != null) {
            if (!side.equals(HostMixinService.side)) throw new IllegalStateException("Mixin already booted for " + HostMixinService.side);
            return;
        }
        HostMixinService.side = side;
        MixinBootstrap.init();
        Mixins.addConfiguration("createsky.mixins.json");
        try {
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        transformer = HostMixinService.factory.createTransformer();
        // MixinExtras registers its injectors with the transformer, before any mixin is read.
        MixinExtrasBootstrap.init();
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null || redefined != null) return null;
        LOADED.add(name.replace('/', '.'));
        if (transformer == null || busy.get() || name.startsWith("java/") || name.startsWith("jdk/")
                || name.startsWith("sun/") || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                || name.startsWith("com/llamalad7/")) {
            return null;
        }
        busy.set(true);
        try {
            String dotted = name.replace('/', '.');
            byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            t.printStackTrace();
            throw t;
        } finally {
            busy.set(false);
        }
    }
}
