package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

/** Stand-in for Distant Horizons' DhApiRenderParam: the matrices of the frame it renders. */
public class DhApiRenderParam {

    public final DhApiMat4f dhProjectionMatrix;
    public final DhApiMat4f dhModelViewMatrix;

    public DhApiRenderParam(DhApiMat4f dhProjectionMatrix, DhApiMat4f dhModelViewMatrix) {
        this.dhProjectionMatrix = dhProjectionMatrix;
        this.dhModelViewMatrix = dhModelViewMatrix;
    }
}
