package com.seibel.distanthorizons.api.enums.config;

/** Stand-in for Distant Horizons' EDhApiDepthDirection: the direction depth grows in Distant Horizons' depth texture. */
public enum EDhApiDepthDirection {
    NORMAL,
    REVERSE_Z
}
