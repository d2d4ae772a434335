package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

/** Stand-in for Distant Horizons' IDhApiGenericRenderingConfig: only its own clouds. */
public interface IDhApiGenericRenderingConfig {

    IDhApiConfigValue<Boolean> cloudRenderingEnabled();
}
