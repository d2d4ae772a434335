#version 150
#include "common.glsl"
#include "world.glsl"

// At half resolution: light shafts in the haze between the camera and the scene, lit where the
// shadow maps and the surface map let light through, then distant rain under the storms.
// RGB = light added, A = what is left of the scene behind (composite.fsh: rgb + scene * a).

uniform vec2 uTargetSize;
uniform vec3 uLightDir;
uniform vec3 uShaftColor;
uniform float uHazeDensity;
uniform float uHazeFloor;
uniform float uHazeHeight;
uniform float uMaxDist;
uniform float uFogStart;
uniform float uFogEnd;
uniform int uSteps;
uniform vec4 uStorms[8];
uniform vec4 uStormInfo[8];
uniform int uStormCount;
uniform vec3 uRainColor;

out vec4 fragColor;

// Rain's optical depth per block of full rain.
const float RAIN = 1.0 / 300.0;

void main() {
    vec2 uv = gl_FragCoord.xy / uTargetSize;
    float d = min(min(textureLod(uDepthA, uv, 0.0).r, textureLod(uDepthB, uv, 0.0).r), textureLod(uDepthC, uv, 0.0).r);
    vec3 dir = normalize(viewPos(uv, 1.0));
    float dist = 1e9;
    if (d < 1.0) dist = length(viewPos(uv, d));
    else if (dhDistance(uv) > 0.0) dist = dhDistance(uv);
    float y0 = camY();
    vec3 light = vec3(0.0);
    float T = 1.0;

    if (uSteps > 0) {
        // Haze: full up to uHazeFloor, thinning out over uHazeHeight above it; what lies past
        // the fog is left to the fog.
        float dt = min(dist, min(uMaxDist, uFogEnd)) / float(uSteps);
        float jitter = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
        float lit = 0.0;
        for (int i = 0; i < 96; i++) {
            if (i >= uSteps) break;
            float s = (float(i) + jitter) * dt;
            vec3 p = dir * s;
            float sigma = uHazeDensity * clamp((uHazeFloor + uHazeHeight - y0 - p.y) / uHazeHeight, 0.0, 1.0)
                * (1.0 - clamp((s - uFogStart) / (uFogEnd - uFogStart), 0.0, 1.0));
            if (sigma <= 0.0) continue;
            float a = 1.0 - exp(-sigma * dt);
            lit += T * a * cloudLight(p) * openSky(p);
            T *= 1.0 - a;
        }
        // Henyey-Greenstein, g = 0.35: brighter looking towards the light.
        float phase = 0.8775 / pow(1.1225 - 0.7 * dot(dir, uLightDir), 1.5);
        light = uShaftColor * phase * lit;
    }

    // Rain below the cloud base within each storm's ragged edge (Storm.rainAt), past the
    // nearby rain the game draws itself.
    for (int i = 0; i < 8; i++) {
        if (i >= uStormCount) break;
        vec4 s = uStorms[i];
        vec2 o = -s.xy;
        float a = dot(dir.xz, dir.xz);
        float b = dot(o, dir.xz);
        float disc = b * b - a * (dot(o, o) - s.z * s.z * 1.44);
        if (disc <= 0.0 || a < 1e-8) continue;
        float ta = max((-b - sqrt(disc)) / a, 0.0);
        float tb = min((-b + sqrt(disc)) / a, min(dist, 6000.0));
        float below = (uCloudBase - y0) / dir.y;
        if (dir.y > 0.0) tb = min(tb, below);
        else if (y0 > uCloudBase) ta = max(ta, below);
        if (y0 > uCloudBase && dir.y >= 0.0 || tb <= ta) continue;
        float rain = 0.0;
        for (int k = 0; k < 6; k++) {
            float t = ta + (float(k) + 0.5) / 6.0 * (tb - ta);
            rain += stormRain(o + dir.xz * t, s, uStormInfo[i].yz) * smoothstep(24.0, 96.0, t);
        }
        float alpha = 1.0 - exp(-rain / 6.0 * (tb - ta) * RAIN);
        light += T * alpha * uRainColor * (1.0 - 0.35 * uStormInfo[i].x);
        T *= 1.0 - alpha;
    }
    fragColor = vec4(light, T);
}
