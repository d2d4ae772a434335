#version 150

// Brings the half-size shafts up to full size over the scene (ONE, SRC_ALPHA): each of the
// four nearest half-size texels is weighted by how close its depth is to this pixel's, so the
// shafts keep to depth edges.

uniform sampler2D uDepthA;
uniform sampler2D uDepthB;
uniform sampler2D uDepthC;
uniform sampler2D uShafts;
uniform sampler2D uDhStable;
uniform int uDhActive;
uniform vec2 uScreenSize;
uniform vec2 uClip;

out vec4 fragColor;

// Linear depth in blocks of the nearest surface at uv: the level's, else Distant Horizons'.
float linearDepth(vec2 uv) {
    float d = min(min(textureLod(uDepthA, uv, 0.0).r, textureLod(uDepthB, uv, 0.0).r), textureLod(uDepthC, uv, 0.0).r);
    if (d >= 1.0 && uDhActive == 1) {
        float dh = textureLod(uDhStable, uv, 0.0).r;
        if (dh > 0.0) return dh;
    }
    float z = d * 2.0 - 1.0;
    return 2.0 * uClip.x * uClip.y / (uClip.y + uClip.x - z * (uClip.y - uClip.x));
}

void main() {
    vec2 uv = gl_FragCoord.xy / uScreenSize;
    float z = linearDepth(uv);
    ivec2 size = textureSize(uShafts, 0);
    vec2 h = uv * vec2(size) - 0.5;
    ivec2 base = ivec2(floor(h));
    vec2 f = h - vec2(base);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int j = 0; j < 2; j++) {
        for (int i = 0; i < 2; i++) {
            ivec2 at = clamp(base + ivec2(i, j), ivec2(0), size - 1);
            float zt = linearDepth((vec2(at) + 0.5) / vec2(size));
            float w = (i == 0 ? 1.0 - f.x : f.x) * (j == 0 ? 1.0 - f.y : f.y)
                / (0.001 + abs(zt - z) / z);
            sum += texelFetch(uShafts, at, 0) * w;
            total += w;
        }
    }
    fragColor = sum / total;
}
