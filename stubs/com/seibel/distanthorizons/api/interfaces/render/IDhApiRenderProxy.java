package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi;
import com.seibel.distanthorizons.api.objects.DhApiResult;

/** Stand-in for Distant Horizons' IDhApiRenderProxy: how it renders and its depth texture. */
public interface IDhApiRenderProxy {

    EDhApiRenderingApi getRenderingApi();

    /** The GL name of the depth texture Distant Horizons drew its terrain into. */
    DhApiResult<Integer> getDhDepthTextureGlId();

    EDhApiDepthDirection getDepthDirection();

    EDhApiDepthRange getDepthRange();
}
