package com.seibel.distanthorizons.api.objects;

/** Stand-in for Distant Horizons' DhApiResult: whether a call worked, and what it gave. */
public class DhApiResult<T> {

    public final boolean success;
    public final String message;
    public final T payload;

    public DhApiResult(boolean success, String message, T payload) {
        this.success = success;
        this.message = message;
        this.payload = payload;
    }
}
