#version 150

// 1 where the 4 x 4 x 4 texels of uDensity under this cell hold any cloud, else 0.

uniform sampler3D uDensity;

flat in int layer;
out vec4 fragColor;

void main() {
    ivec3 base = ivec3(ivec2(gl_FragCoord.xy), layer) * 4;
    float m = 0.0;
    for (int z = 0; z < 4; z++)
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                m = max(m, texelFetch(uDensity, base + ivec3(x, y, z), 0).r);
    fragColor = vec4(m > 0.0 ? 1.0 : 0.0);
}
