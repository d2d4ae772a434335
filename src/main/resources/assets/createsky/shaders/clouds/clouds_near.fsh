#version 150
#include "march.glsl"

// The near tier's clouds into the near layer, every pixel rewritten, no blending:
// fragColor = premultiplied colour and alpha (RGBA16), nearDepth = the clouds' window depth
// (R32F), 1 where there are none. near_layer.fsh presents them last.

out vec4 fragColor;
out vec4 nearDepth;

void main() {
    vec3 dir = viewDir();
    float depthAt;
    vec4 c = march(dir, 0.0, sceneDistance(), depthAt);
    fragColor = c;
    nearDepth = vec4(c.a > 0.002 ? depthOf(dir * depthAt) : 1.0);
}
