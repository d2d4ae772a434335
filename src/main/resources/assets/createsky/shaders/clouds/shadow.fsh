#version 150

// The cloud shadow map (R16F, 256 x 256): the transmittance of light along uLightDir through
// the whole cloud slab, for the ray that leaves the cloud base at this texel. Shadow texel
// (i, j) covers origin-relative columns (i, j) * uTexelSize .. + uTexelSize, so the map lines
// up with the volume: uv = origin-relative column / 512 (see world.glsl).

uniform sampler3D uDensity;
uniform ivec2 uOriginMod;
uniform int uLayers;
uniform vec3 uLightDir;
uniform float uAbsorption;
uniform float uTexelSize;

out vec4 fragColor;

// Linearly filtered density at volume position p (x, layer, z), already offset by the origin.
float densityAt(vec3 p, float layers) {
    return textureLod(uDensity, vec3(p.xz / 512.0, p.y / layers), 0.0).r;
}

void main() {
    float layers = float(uLayers);
    vec2 col = gl_FragCoord.xy * uTexelSize;
    vec3 p = vec3(col.x + float(uOriginMod.x), 0.0, col.y + float(uOriginMod.y));
    // Up to the top of the slab, but no more than half the volume across, so that a low light
    // never reads clouds wrapped around from the far side.
    float len = min(layers / max(uLightDir.y, 0.01), 256.0 / max(length(uLightDir.xz), 1e-4));
    float dt = len / 32.0;
    float tau = 0.0;
    for (int i = 0; i < 32; i++) tau += densityAt(p + uLightDir * ((float(i) + 0.5) * dt), layers);
    fragColor = vec4(exp(-tau * dt * uAbsorption));
}
