#version 150

// Density of each texel of the volume (R8), for the layer the geometry shader routed this
// triangle to. Fragment (x, y) is texture column x, texture row y; the column data for row y
// sits at row y - uCacheRow of uColumns (see columns.fsh).

uniform sampler2DArray uColumns;
uniform int uCacheRow;
uniform float uBlockSize;
uniform float uThickness;

flat in int layer;
out vec4 fragColor;

float detail(ivec2 at, int k) {
    return texelFetch(uColumns, ivec3(at, 1 + k / 4), 0)[k % 4];
}

void main() {
    ivec2 at = ivec2(gl_FragCoord.xy) - ivec2(0, uCacheRow);
    vec4 c = texelFetch(uColumns, ivec3(at, 0), 0);
    // Height of the texel's centre as a fraction of the shape height.
    float h = (float(layer) + 0.5) * uBlockSize / uThickness;
    if (c.x <= 0.0 || h <= c.z || h >= c.w) {
        fragColor = vec4(0.0);
        return;
    }
    // Within the column's span: flat-ish base, thinning towards a lumpy top.
    float u = (h - c.z) / (c.w - c.z);
    float profile = smoothstep(0.0, 0.04, u) * (1.0 - u * u);
    float k = clamp(h * 28.0 - 0.5, 0.0, 27.0);
    int k0 = int(k);
    float n = mix(detail(at, k0), detail(at, min(k0 + 1, 27)), k - float(k0));
    // The noise must beat a threshold that falls with cover and profile; storms fill in more.
    float d = (n - (1.0 - c.x * profile)) * 6.0 + c.y * profile * 0.5;
    fragColor = vec4(clamp(d, 0.0, 1.0));
}
