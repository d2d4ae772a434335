package com.seibel.distanthorizons.api.enums.config;

/** Stand-in for Distant Horizons' EDhApiRenderingApi: the graphics API Distant Horizons renders with. */
public enum EDhApiRenderingApi {
    OPEN_GL,
    VULKAN
}
