// Stand-in for Mojang's PoseStack: the model transform handed to renderers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    public final Matrix4f pose = new Matrix4f();
}
