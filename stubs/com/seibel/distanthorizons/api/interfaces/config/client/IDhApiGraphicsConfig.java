package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

/** Stand-in for Distant Horizons' IDhApiGraphicsConfig. */
public interface IDhApiGraphicsConfig {

    IDhApiConfigValue<Boolean> renderingEnabled();

    /** How far Distant Horizons draws, in chunks. */
    IDhApiConfigValue<Integer> chunkRenderDistance();

    IDhApiGenericRenderingConfig genericRendering();
}
