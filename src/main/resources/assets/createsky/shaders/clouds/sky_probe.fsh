#version 150

// Measures the frame's sky into a 2 x 1 target: pixel 0 the sky looking up, pixel 1 the sky at
// the horizon. Only pixels at the far plane count as sky; alpha is how much of it was found.

uniform sampler2D uColor;
uniform sampler2D uDepth;
uniform mat4 uInvViewProj;

out vec4 fragColor;

void main() {
    bool horizon = gl_FragCoord.x > 1.0;
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int j = 0; j < 16; j++) {
        for (int i = 0; i < 16; i++) {
            vec2 uv = (vec2(i, j) + 0.5) / 16.0;
            if (textureLod(uDepth, uv, 0.0).r < 1.0) continue;
            vec4 a = uInvViewProj * vec4(uv * 2.0 - 1.0, -1.0, 1.0);
            vec4 b = uInvViewProj * vec4(uv * 2.0 - 1.0, 1.0, 1.0);
            float y = normalize(b.xyz / b.w - a.xyz / a.w).y;
            float w = horizon ? 1.0 - smoothstep(0.0, 0.12, abs(y - 0.04)) : smoothstep(0.3, 0.7, y);
            sum += textureLod(uColor, uv, 0.0).rgb * w;
            total += w;
        }
    }
    fragColor = vec4(total > 0.0 ? sum / total : vec3(0.0), min(total / 8.0, 1.0));
}
