#version 150
#include "world.glsl"

// Cloud shadows on the scene, multiplied over it (ZERO, SRC_COLOR): 1 = unshaded. Clouds
// themselves, the sky, surfaces below the open surface (caves, rooms) and fogged distance are
// left alone.

uniform vec2 uScreenSize;
uniform vec3 uShadowColor;
uniform float uFogStart;
uniform float uFogEnd;
uniform float uDhFadeStart;
uniform float uDhFadeEnd;

out vec4 fragColor;

void main() {
    fragColor = vec4(1.0);
    vec2 uv = gl_FragCoord.xy / uScreenSize;
    float a = textureLod(uDepthA, uv, 0.0).r;
    float b = textureLod(uDepthB, uv, 0.0).r;
    float c = textureLod(uDepthC, uv, 0.0).r;
    // A cloud in front of the world, with nothing drawn over it later: not ours to shade.
    if (b < a && c >= b) return;
    // The level's surface, or else Distant Horizons' terrain, which the level's fog does not hide.
    vec3 p;
    float fog = 0.0;
    if (c < 1.0) {
        p = viewPos(uv, c);
        fog = clamp((length(p) - uFogStart) / (uFogEnd - uFogStart), 0.0, 1.0);
    } else {
        float dh = dhDistance(uv);
        if (dh <= 0.0) return;
        p = normalize(viewPos(uv, 1.0)) * dh;
    }
    float fade = (1.0 - fog) * (1.0 - smoothstep(uDhFadeStart, uDhFadeEnd, length(p)));
    if (fade <= 0.0 || openSky(p) == 0.0) return;
    float shadow = (1.0 - cloudLight(p)) * fade;
    fragColor = vec4(mix(vec3(1.0), uShadowColor, shadow), 1.0);
}
