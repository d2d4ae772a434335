// Stand-in for the game's launcher: starts the mod on the stand-in host, runs ticks and saves the
// last frame. Options (defaults): --side client|server (client), --run DIR (run), --ticks N (300),
// --time DAYTIME (6000, noon), --weather clear|rain|thunder (none), --out PNG (run/frame.png),
// --size WxH (1280x720), --mods a,b (none; distanthorizons, sable), --shaderpack, --fabulous,
// --clouds off|fast|fancy (fancy), --pitch DEG (-15, looking up), --yaw DEG (0).
package net.neoforged.fml.loading.host;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.CloudStatus;
import net.neoforged.api.distmarker.Dist;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i].replaceFirst("^--", "");
            boolean flag = i + 1 >= args.length || args[i + 1].startsWith("--");
            o.put(key, flag ? "true" : args[++i]);
        }
        Dist dist = o.getOrDefault("side", "client").equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        // Before Host is linked, so the game's classes it names load with their mixins.
        MixinAgent.boot(dist.isClient() ? "CLIENT" : "SERVER");
        String[] size = o.getOrDefault("size", "1280x720").split("x");
        String mods = o.getOrDefault("mods", "");
        Host host = new Host(dist, Path.of(o.getOrDefault("run", "run")), mods.isEmpty() ? Set.of() : Set.of(mods.split(",")),
                Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        if (host.minecraft != null) {
            IrisApi.setShaderPackInUse(o.containsKey("shaderpack"));
            host.minecraft.options.fabulous = o.containsKey("fabulous");
            host.minecraft.options.cloudStatus = CloudStatus.valueOf(o.getOrDefault("clouds", "fancy").toUpperCase(Locale.ROOT));
            host.minecraft.gameRenderer.getMainCamera().pitch = Float.parseFloat(o.getOrDefault("pitch", "-15"));
            host.minecraft.gameRenderer.getMainCamera().yaw = Float.parseFloat(o.getOrDefault("yaw", "0"));
        }
        host.setDayTime(Long.parseLong(o.getOrDefault("time", "6000")));
        if (o.containsKey("weather")) host.weather(o.get("weather"), 12000);
        int ticks = Integer.parseInt(o.getOrDefault("ticks", "300"));
        long started = System.nanoTime();
        for (int i = 0; i < ticks; i++) host.tick();
        System.out.printf("Ran %d ticks in %.1f s%n", ticks, (System.nanoTime() - started) / 1e9);
        if (host.minecraft != null) {
            Path out = Path.of(o.getOrDefault("out", "run/frame.png"));
            host.saveFrame(out);
            System.out.println("Saved the last frame to " + out);
        }
        host.stop();
    }
}
