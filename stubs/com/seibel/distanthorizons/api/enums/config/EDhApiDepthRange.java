package com.seibel.distanthorizons.api.enums.config;

/** Stand-in for Distant Horizons' EDhApiDepthRange: the clip-space depth range Distant Horizons renders with. */
public enum EDhApiDepthRange {
    NEG_ONE_TO_POS_ONE,
    ZERO_TO_POS_ONE
}
