package com.seibel.distanthorizons.api.interfaces.config;

/** Stand-in for Distant Horizons' IDhApiConfigValue: a setting another mod can override. */
public interface IDhApiConfigValue<T> {

    /** The override if one is set, otherwise the user's value. */
    T getValue();

    /** Overrides the user's value until cleared; {@code owner} names the mod that set it. */
    void setValue(T value, String owner);

    /** Drops the override, so the user's value applies again. */
    void clearValue();
}
