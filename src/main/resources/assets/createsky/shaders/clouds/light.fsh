#version 150

// The light each texel of the volume receives (RGBA8), for the cloud march to read:
//   R = transmittance towards the light (uLightDir)
//   G = openness to the sky above (transmittance straight up)
//   B = the same as R with an eighth of the absorption: light scattered in from around
//   A = the texel's own density, so the march reads everything from this one texture
// uAbsorption is the optical depth per texel of path at density 1. Texels are read whole
// (texelFetch) in growing steps, which keeps this pass cheap on software GL.

uniform sampler3D uDensity;
uniform int uLayers;
uniform vec3 uLightDir;
uniform float uAbsorption;

flat in int layer;
out vec4 fragColor;

float densityAt(vec3 p) {
    ivec3 v = ivec3(floor(p));
    if (v.y >= uLayers) return 0.0;
    return texelFetch(uDensity, ivec3(v.x & 511, v.z & 511, v.y), 0).r;
}

void main() {
    ivec3 t = ivec3(ivec2(gl_FragCoord.xy), layer);
    float own = texelFetch(uDensity, t, 0).r;
    // Empty texels are never drawn, so their light is left plain.
    if (own <= 0.0) {
        fragColor = vec4(1.0, 1.0, 1.0, 0.0);
        return;
    }
    vec3 p = vec3(t.x, layer, t.y) + 0.5;
    // Towards the light, 53 texels in steps of 1, 2, 3, 5, 8, 13, 21.
    float tau = 0.5 * own;
    float s = 0.5;
    float len = 1.0;
    float next = 2.0;
    for (int i = 0; i < 7; i++) {
        tau += densityAt(p + uLightDir * (s + 0.5 * len)) * len;
        s += len;
        float l = len;
        len = next;
        next += l;
    }
    // Straight up, 14 texels, for the sky's share.
    float up = 0.5 * own + densityAt(p + vec3(0.0, 1.5, 0.0)) * 2.0 + densityAt(p + vec3(0.0, 4.5, 0.0)) * 4.0
        + densityAt(p + vec3(0.0, 10.5, 0.0)) * 8.0;
    tau *= uAbsorption;
    fragColor = vec4(exp(-tau), exp(-up * uAbsorption * 0.5), exp(-tau * 0.12), own);
}
