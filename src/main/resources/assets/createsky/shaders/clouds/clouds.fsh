#version 150
#include "march.glsl"

// A far tier's clouds, blended over the target (ONE, ONE_MINUS_SRC_ALPHA) in premultiplied
// colour, with depth. With uNearLayer the near layer (drawn over these later) is read, so the
// tier is skipped where the near clouds are opaque and never writes a depth in front of them.

uniform int uNearLayer;
uniform sampler2D uNearColor;
uniform sampler2D uNearDepth;
uniform float uHiddenStart;
uniform int uWriteDepthAlways;

out vec4 fragColor;

void main() {
    float nearA = 0.0;
    float nearD = 0.0;
    float from = 0.0;
    if (uNearLayer == 1) {
        ivec2 px = ivec2(gl_FragCoord.xy);
        nearA = texelFetch(uNearColor, px, 0).a;
        nearD = texelFetch(uNearDepth, px, 0).r;
        from = uHiddenStart;
    }
    vec3 dir = viewDir();
    float depthAt = 0.0;
    vec4 c = nearA > 0.995 ? vec4(0.0) : march(dir, from, sceneDistance(), depthAt);
    if (c.a < 0.002) {
        if (uWriteDepthAlways == 0) discard;
        fragColor = vec4(0.0);
        gl_FragDepth = 1.0;
        return;
    }
    float depth = depthOf(dir * depthAt);
    if (nearA > 0.002) depth = max(depth, nearD);
    fragColor = c;
    gl_FragDepth = depth;
}
