#version 150

// Distant Horizons' depth as a steady distance per pixel of the game's view (RG32F):
//   R = blocks from the camera to DH's terrain along this pixel's ray, 0 where there is none
//   G = how sure that is: 1 when seen this frame, fading while only last frame's result holds
// The clouds and after-level passes read R through uDhStable. Last frame's result is
// reprojected (uPrevViewProj, uCamMove) to smooth the flicker and hold over brief gaps.

uniform sampler2D uDhDepth;
uniform sampler2D uHistory;
uniform int uHistoryValid;
uniform int uDhReverseZ;
uniform int uDhZeroToOne;
uniform mat4 uDhInvViewProj;
uniform mat4 uInvViewProj;
uniform mat4 uPrevViewProj;
uniform vec3 uCamMove;
uniform vec2 uTargetSize;

out vec4 fragColor;

void main() {
    vec2 ndc = gl_FragCoord.xy / uTargetSize * 2.0 - 1.0;
    vec4 a = uInvViewProj * vec4(ndc, -1.0, 1.0);
    vec4 b = uInvViewProj * vec4(ndc, 1.0, 1.0);
    vec3 dir = normalize(b.xyz / b.w - a.xyz / a.w);

    // This ray as Distant Horizons saw it.
    float dist = 0.0;
    vec4 c = inverse(uDhInvViewProj) * vec4(dir * 64.0, 1.0);
    vec2 dhNdc = c.xy / c.w;
    if (c.w > 0.0 && all(lessThan(abs(dhNdc), vec2(1.0)))) {
        float d = textureLod(uDhDepth, dhNdc * 0.5 + 0.5, 0.0).r;
        bool empty = uDhReverseZ == 1 ? d <= 0.0 : d >= 1.0;
        if (!empty) {
            vec4 p = uDhInvViewProj * vec4(dhNdc, uDhZeroToOne == 1 ? d : d * 2.0 - 1.0, 1.0);
            dist = length(p.xyz / p.w);
        }
    }
    vec2 result = dist > 0.0 ? vec2(dist, 1.0) : vec2(0.0);

    if (uHistoryValid == 1) {
        // Where this pixel's point was last frame, from the last camera.
        float guess = dist > 0.0 ? dist : texelFetch(uHistory, ivec2(gl_FragCoord.xy), 0).r;
        vec3 prev = dir * guess + uCamMove;
        vec4 pc = uPrevViewProj * vec4(prev, 1.0);
        vec2 puv = pc.xy / pc.w * 0.5 + 0.5;
        if (guess > 0.0 && pc.w > 0.0 && all(greaterThanEqual(puv, vec2(0.0))) && all(lessThan(puv, vec2(1.0)))) {
            vec2 h = texelFetch(uHistory, ivec2(puv * uTargetSize), 0).rg;
            // Last frame's distance, moved to this camera.
            float now = length(normalize(prev) * h.r - uCamMove);
            if (h.g > 0.0 && h.r > 0.0) {
                if (dist <= 0.0) result = h.g > 0.3 ? vec2(now, h.g - 0.25) : vec2(0.0);
                else if (abs(now - dist) < 0.05 * dist) result = vec2(mix(now, dist, 0.35), 1.0);
            }
        }
    }
    fragColor = vec4(result, 0.0, 1.0);
}
