// Lookups of the after-level passes (ground_shadow.fsh, shafts.fsh): scene positions from the
// depth copies, cloud shadow from the shadow maps, open sky from the surface map. Positions
// are camera-relative world blocks.

uniform sampler2D uDepthA;
uniform sampler2D uDepthB;
uniform sampler2D uDepthC;
uniform sampler2D uShadow;
uniform sampler2D uShadowFar;
uniform sampler2D uSurface;
uniform sampler2D uDhStable;
uniform int uDhActive;
uniform int uHasFarShadow;
uniform mat4 uInvViewProj;
uniform vec3 uCamLocal;
uniform float uBlockSize;
uniform int uLayers;
uniform vec3 uCamLocalFar;
uniform float uBlockSizeFar;
uniform int uLayersFar;
uniform vec3 uShadowDir;
uniform float uCloudBase;
uniform ivec3 uCamBlock;
uniform vec3 uCamFrac;
uniform float uSurfaceReach;

float camY() {
    return float(uCamBlock.y) + uCamFrac.y;
}

vec3 viewPos(vec2 uv, float depth) {
    vec4 p = uInvViewProj * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

// The steady Distant Horizons distance behind this pixel, 0 for none (see dh_resolve.fsh).
float dhDistance(vec2 uv) {
    return uDhActive == 1 ? textureLod(uDhStable, uv, 0.0).r : 0.0;
}

// One tier's shadow map at p: (transmittance, how far inside the map p is). The map holds,
// for each point of the cloud base, the light left after crossing the slab along uShadowDir:
// p is carried along that direction to the cloud base, then uv = origin-relative column / 512.
vec2 tierShadow(sampler2D map, vec3 p, vec3 camLocal, float block, int layers) {
    float y = camY() + p.y;
    float top = uCloudBase + float(layers) * block;
    if (y >= top) return vec2(1.0);
    vec2 q = p.xz + uShadowDir.xz * ((uCloudBase - y) / max(uShadowDir.y, 0.01));
    vec2 uv = (camLocal.xz + q / block) / 512.0;
    vec2 edge = smoothstep(0.0, 0.06, uv) * (1.0 - smoothstep(0.94, 1.0, uv));
    float T = textureLod(map, uv, 1.0).r;
    // Inside the slab only the part above p shades it.
    if (y > uCloudBase) T = pow(max(T, 1e-4), (top - y) / (top - uCloudBase));
    return vec2(T, edge.x * edge.y);
}

// Light left after the clouds at p: the near map, then the far one beyond its reach.
float cloudLight(vec3 p) {
    vec2 s = tierShadow(uShadow, p, uCamLocal, uBlockSize, uLayers);
    float T = mix(1.0, s.x, s.y);
    if (uHasFarShadow == 1 && s.y < 1.0) {
        vec2 f = tierShadow(uShadowFar, p, uCamLocalFar, uBlockSizeFar, uLayersFar);
        T = mix(mix(1.0, f.x, f.y), s.x, s.y);
    }
    return T;
}

// 1 where p is at or above the surface of its column (open to the sky), 0 below it. Unknown
// columns and those past uSurfaceReach count as open.
float openSky(vec3 p) {
    if (length(p.xz) > uSurfaceReach) return 1.0;
    ivec2 col = uCamBlock.xz + ivec2(floor(uCamFrac.xz + p.xz));
    float h = texelFetch(uSurface, col & 511, 0).r;
    if (h < -1e5) return 1.0;
    return step(h - 1.5, camY() + p.y);
}
