// The march through one cloud tier, shared by clouds.fsh (far tiers) and clouds_near.fsh
// (near tier). The view ray walks the tier's voxels one cell at a time (DDA), leaping over
// empty 16-texel coarse cells and empty 4-texel occupancy cells. Positions are in the tier's
// texels: x and z across the 512 x 512 grid from the volume origin, y in layers above the
// cloud base; uCamLocal is the camera there. A texel at origin-relative column c is texture
// column c + uOriginMod (the textures repeat in x and z). Camera-relative world positions are
// texel offsets times uBlockSize.

uniform sampler3D uLight;
uniform sampler3D uOccupancy;
uniform sampler3D uCoarse;
uniform sampler2D uDepth;
uniform sampler2D uDhStable;
uniform int uDhActive;
uniform mat4 uInvViewProj;
uniform mat4 uViewProj;
uniform vec2 uScreenSize;
uniform vec3 uCamLocal;
uniform float uBlockSize;
uniform ivec2 uOriginMod;
uniform int uLayers;
uniform int uMaxSteps;
// Fade-out and fade-in by horizontal distance from the camera, in texels; near fade in blocks.
uniform float uFadeStart;
uniform float uFadeEnd;
uniform float uFadeInStart;
uniform float uFadeInEnd;
uniform float uNearFade;
uniform vec3 uLightDir;
uniform vec3 uLitColor;
uniform float uLitFade;
uniform vec3 uShadeLight;
uniform vec3 uShadeDeep;
uniform vec3 uStormShade;
uniform vec4 uStorms[8];
uniform int uStormCount;
uniform vec4 uFlashes[4];
uniform int uFlashCount;
uniform vec3 uFlashColor;
uniform vec3 uFogColor;
uniform float uHazeDistance;
uniform float uHazeMax;

// Extinction per block of view path at density 1.
const float SIGMA = 0.16;

// This pixel's view direction, camera-relative and normalised.
vec3 viewDir() {
    vec2 ndc = gl_FragCoord.xy / uScreenSize * 2.0 - 1.0;
    vec4 a = uInvViewProj * vec4(ndc, -1.0, 1.0);
    vec4 b = uInvViewProj * vec4(ndc, 1.0, 1.0);
    return normalize(b.xyz / b.w - a.xyz / a.w);
}

// Blocks from the camera to the scene behind this pixel: the level's depth, or the steady
// Distant Horizons distance where that is nearer; 1e9 for open sky.
float sceneDistance() {
    vec2 uv = gl_FragCoord.xy / uScreenSize;
    float dist = 1e9;
    float d = textureLod(uDepth, uv, 0.0).r;
    if (d < 1.0) {
        vec4 p = uInvViewProj * vec4(vec3(uv, d) * 2.0 - 1.0, 1.0);
        dist = length(p.xyz / p.w);
    }
    if (uDhActive == 1) {
        float dh = textureLod(uDhStable, uv, 0.0).r;
        if (dh > 0.0) dist = min(dist, dh);
    }
    return dist;
}

// Window depth of a camera-relative point.
float depthOf(vec3 p) {
    vec4 c = uViewProj * vec4(p, 1.0);
    return clamp(c.z / c.w * 0.5 + 0.5, 0.0, 1.0);
}

// Colour of the clouds from the march's sums (see march), lit at the camera-relative point q,
// dist blocks away, where they are seen.
vec3 shade(vec4 sums, vec3 dir, vec3 q, float dist) {
    float storm = 0.0;
    for (int i = 0; i < 8; i++) {
        if (i >= uStormCount) break;
        vec4 s = uStorms[i];
        storm = max(storm, s.w * (1.0 - smoothstep(s.z * 0.7, s.z * 1.15, length(q.xz - s.xy))));
    }
    // A brighter rim looking towards the light.
    float phase = 0.8 + 0.9 * pow(max(dot(dir, uLightDir), 0.0), 6.0);
    // Ambient from the deep shade (dimmed) to the light shade as the sky above opens.
    vec3 deep = uShadeDeep * 0.7;
    vec3 c = mix(sums.x * deep + sums.y * (uShadeLight - deep), sums.x * uStormShade, storm)
        + uLitColor * uLitFade * (sums.z * phase + 0.5 * sums.w) * (1.0 - 0.8 * storm);
    for (int i = 0; i < 4; i++) {
        if (i >= uFlashCount) break;
        c += sums.x * uFlashColor * uFlashes[i].w * exp(-length(q - uFlashes[i].xyz) / 160.0);
    }
    return mix(c, sums.x * uFogColor, uHazeMax * (1.0 - exp(-dist / uHazeDistance)));
}

// Marches along dir between from and to blocks from the camera. Returns premultiplied colour
// and alpha; depthAt is the distance in blocks where the cloud turned half opaque, or where it
// began if it never did (0 when nothing was hit). The voxels' light (light.fsh: R sun, G sky,
// B soft sun) is summed weighted by what each adds to the alpha, and lit once at depthAt.
vec4 march(vec3 dir, float from, float to, out float depthAt) {
    depthAt = 0.0;
    vec3 o = uCamLocal;
    float layers = float(uLayers);
    float t0 = from / uBlockSize;
    float t1 = to / uBlockSize;
    // Inside the slab of layers...
    if (abs(dir.y) > 1e-6) {
        float a = -o.y / dir.y;
        float b = (layers - o.y) / dir.y;
        t0 = max(t0, min(a, b));
        t1 = min(t1, max(a, b));
    } else if (o.y < 0.0 || o.y > layers) {
        return vec4(0.0);
    }
    // ...and inside the tier's ring.
    float hl = max(length(dir.xz), 1e-6);
    t0 = max(t0, max(uFadeInStart / hl, 0.0));
    t1 = min(t1, uFadeEnd / hl);
    if (t0 >= t1) return vec4(0.0);

    vec3 om = vec3(float(uOriginMod.x), 0.0, float(uOriginMod.y));
    vec3 ahead = vec3(greaterThanEqual(dir, vec3(0.0)));
    vec3 inv = (ahead * 2.0 - 1.0) / max(abs(dir), vec3(1e-6));
    float k = SIGMA * uBlockSize;
    vec4 sums = vec4(0.0);
    float T = 1.0;
    float t = t0 + 1e-3;
    for (int i = 0; i < 1024; i++) {
        if (i >= uMaxSteps || t >= t1 || T < 0.01) break;
        vec3 p = o + dir * t + om;
        ivec3 v = ivec3(floor(p));
        // Texture coordinates: column, row, layer.
        ivec3 w = ivec3(v.x & 511, v.z & 511, clamp(v.y, 0, uLayers - 1));
        float size = 1.0;
        if (texelFetch(uCoarse, w >> 4, 0).r == 0.0) size = 16.0;
        else if (texelFetch(uOccupancy, w >> 2, 0).r == 0.0) size = 4.0;
        // Out of the aligned cell of that size.
        vec3 cell = floor(p / size) * size;
        vec3 exits = (cell + ahead * size - p) * inv;
        float dt = max(min(min(exits.x, exits.y), exits.z), 0.0) + 1e-3;
        if (size == 1.0) {
            vec4 L = texelFetch(uLight, w, 0);
            float seg = min(dt, t1 - t);
            float tm = t + 0.5 * seg;
            float hd = tm * hl;
            float dist = tm * uBlockSize;
            float fade = (1.0 - smoothstep(uFadeStart, uFadeEnd, hd)) * smoothstep(uFadeInStart, uFadeInEnd, hd)
                * smoothstep(0.0, uNearFade, dist);
            float a = 1.0 - exp(-L.a * fade * k * seg);
            if (a > 0.0) {
                if (depthAt == 0.0 || (T > 0.5 && T * (1.0 - a) <= 0.5)) depthAt = dist;
                sums += T * a * vec4(1.0, L.grb);
                T *= 1.0 - a;
            }
        }
        t += dt;
    }
    if (depthAt == 0.0) return vec4(0.0);
    return vec4(shade(sums, dir, dir * depthAt, depthAt), 1.0 - T);
}
