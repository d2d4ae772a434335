#version 150

// 1 where the 4 x 4 x 4 occupancy cells under this coarse cell (16 texels a side) hold any
// cloud, else 0. The last coarse layer may reach past the uCellLayers occupancy layers.

uniform sampler3D uOccupancy;
uniform int uCellLayers;

flat in int layer;
out vec4 fragColor;

void main() {
    ivec3 base = ivec3(ivec2(gl_FragCoord.xy), layer) * 4;
    float m = 0.0;
    for (int z = 0; z < 4; z++) {
        if (base.z + z >= uCellLayers) break;
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                m = max(m, texelFetch(uOccupancy, base + ivec3(x, y, z), 0).r);
    }
    fragColor = vec4(m > 0.0 ? 1.0 : 0.0);
}
