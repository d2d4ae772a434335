package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

/** Stand-in for Distant Horizons' DhApiBeforeRenderEvent: fired each frame before it renders. */
public abstract class DhApiBeforeRenderEvent {

    public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event);
}
