package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

/** Stand-in for Distant Horizons' IDhApiConfig: only the graphics settings. */
public interface IDhApiConfig {

    IDhApiGraphicsConfig graphics();
}
