package net.irisshaders.iris.api.v0;

/** Stand-in for Iris's public API: only whether a shader pack is in use. */
public final class IrisApi {

    private static final IrisApi INSTANCE = new IrisApi();
    private static volatile boolean inUse;

    private IrisApi() {
    }

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return inUse; }

    /** Host hook; Iris.loadShaderpack sets it too, by whether the selected pack loaded. */
    public static void setShaderPackInUse(boolean on) {
        inUse = on;
    }
}
