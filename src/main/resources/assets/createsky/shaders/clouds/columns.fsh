#version 150
#include "common.glsl"

// Per-column data of 64 rows of the volume, for the density pass to read:
//   column0      = (cover 0..1, storm 0..1, base, top), base and top as fractions of uThickness
//   column1..7   = the detail noise at 28 heights, (k + 0.5) / 28 of uThickness, 4 per output
// Fragment (x, y) is texture column x, texture row uCacheRow + y.

uniform ivec2 uOriginMod;
uniform vec2 uNoiseOrigin;
uniform float uBlockSize;
uniform float uThickness;
uniform float uCoverage;
uniform float uTime;
uniform int uSeed;
uniform int uCacheRow;
uniform vec4 uStorms[8];
uniform vec4 uStormInfo[8];
uniform int uStormCount;

out vec4 column0;
out vec4 column1;
out vec4 column2;
out vec4 column3;
out vec4 column4;
out vec4 column5;
out vec4 column6;
out vec4 column7;

// CloudVolume.NOISE_PERIOD: the noise repeats every 65536 blocks, so the wrapped uNoiseOrigin
// never shows a seam.
const float PERIOD = 65536.0;

float hash(ivec3 c) {
    // The constant keeps cell (0, 0, 0) from hashing to 0 with seed 0, which would leave a
    // clear hole in the cover over the world's origin.
    uint h = (uint(c.x) * 0x8da6b343u ^ uint(c.y) * 0xd8163841u ^ uint(c.z) * 0xcb1ab31fu
        ^ uint(uSeed) * 0x9e3779b9u) + 0x165667b1u;
    h ^= h >> 15;
    h *= 0x2c1b3c6du;
    h ^= h >> 12;
    h *= 0x297a2d39u;
    h ^= h >> 15;
    return float(h) * (1.0 / 4294967295.0);
}

// Value noise, 0..1, on cells of `size` blocks (a power of two); x and z repeat every PERIOD.
float noise(vec3 p, float size) {
    p /= size;
    ivec3 i = ivec3(floor(p));
    vec3 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    int m = int(PERIOD / size) - 1;
    ivec3 j = i + 1;
    i.xz &= m;
    j.xz &= m;
    float a = mix(hash(i), hash(ivec3(j.x, i.y, i.z)), f.x);
    float b = mix(hash(ivec3(i.x, j.y, i.z)), hash(ivec3(j.x, j.y, i.z)), f.x);
    float c = mix(hash(ivec3(i.x, i.y, j.z)), hash(ivec3(j.x, i.y, j.z)), f.x);
    float d = mix(hash(ivec3(i.x, j.y, j.z)), hash(j), f.x);
    return mix(mix(a, b, f.y), mix(c, d, f.y), f.z);
}

void main() {
    ivec2 tex = ivec2(gl_FragCoord.xy) + ivec2(0, uCacheRow);
    ivec2 col = (tex - uOriginMod) & 511;
    // The column's centre in blocks: relative to the volume origin, and in noise space.
    vec2 rel = (vec2(col) + 0.5) * uBlockSize;
    vec2 p = mod(uNoiseOrigin + rel, PERIOD);

    // Cover: large blobs drifting slowly against the wind, as the shapes evolve.
    vec2 q = mod(p + uTime * vec2(0.35, -0.2), PERIOD);
    float n = 0.5 * noise(vec3(q.x, 0.0, q.y), 256.0) + 0.3 * noise(vec3(q.x, 16.0, q.y), 128.0)
        + 0.2 * noise(vec3(q.x, 32.0, q.y), 64.0);
    // Coverage 0 leaves the sky clear, 0.5 about half covered, 1 overcast.
    float cover = clamp((n - 1.0 + 1.1 * uCoverage) / 0.1, 0.0, 1.0);

    // Storms add cover out a little past their ragged rain edge, and thunder builds towers.
    float storm = 0.0;
    float thunder = 0.0;
    for (int i = 0; i < 8; i++) {
        if (i >= uStormCount) break;
        vec4 s = uStorms[i];
        vec2 d = rel - s.xy;
        float edge = s.z * stormEdge(d, uStormInfo[i].yz);
        storm = max(storm, s.w * (1.0 - smoothstep(edge * 0.7, edge * 1.15, length(d))));
        thunder = max(thunder, uStormInfo[i].x * s.w * (1.0 - smoothstep(s.z * 0.35, s.z * 0.8, length(d))));
    }
    cover = max(cover, storm);
    float top = mix(0.12, 0.55, cover) * (0.7 + 0.6 * n);
    top = min(max(top, storm * mix(0.6, 0.95, thunder)), 1.0);
    column0 = vec4(cover, storm, 0.02 * (1.0 - storm), top);

    // Detail: two octaves, a little stretched vertically, rising slowly through the clouds.
    float rise = mod(uTime * 0.6, PERIOD);
    float v[28];
    for (int k = 0; k < 28; k++) {
        vec3 r = vec3(p.x, ((float(k) + 0.5) / 28.0 * uThickness - rise) * 0.8, p.y);
        v[k] = 0.62 * noise(r, 64.0) + 0.38 * noise(r + vec3(17.0, 0.0, 31.0), 16.0);
    }
    column1 = vec4(v[0], v[1], v[2], v[3]);
    column2 = vec4(v[4], v[5], v[6], v[7]);
    column3 = vec4(v[8], v[9], v[10], v[11]);
    column4 = vec4(v[12], v[13], v[14], v[15]);
    column5 = vec4(v[16], v[17], v[18], v[19]);
    column6 = vec4(v[20], v[21], v[22], v[23]);
    column7 = vec4(v[24], v[25], v[26], v[27]);
}
