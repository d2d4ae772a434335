package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

/** Stand-in for Distant Horizons' DhApiCancelableEventParam: the event's value. */
public class DhApiCancelableEventParam<T> {

    public final T value;

    public DhApiCancelableEventParam(T value) {
        this.value = value;
    }
}
