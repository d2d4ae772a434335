// Stand-in for Minecraft's /weather command: sets the overworld's weather for a duration.
package net.minecraft.server.commands;

import net.minecraft.commands.CommandSourceStack;

public class WeatherCommand {
    private WeatherCommand() {}

    /**
     * Sends no feedback message to the source, unlike Minecraft's command.
     */
    public static int setClear(CommandSourceStack source, int time) {
        source.getServer().overworld().setWeatherParameters(time, 0, false, false);
        return time;
    }

    public static int setRain(CommandSourceStack source, int time) {
        source.getServer().overworld().setWeatherParameters(0, time, true, false);
        return time;
    }

    public static int setThunder(CommandSourceStack source, int time) {
        source.getServer().overworld().setWeatherParameters(0, time, true, true);
        return time;
    }
}
