#version 150

// Presents the near cloud layer over the target, premultiplied, at the depth it was marched to.

uniform sampler2D uNearColor;
uniform sampler2D uNearDepth;

out vec4 fragColor;

void main() {
    ivec2 px = ivec2(gl_FragCoord.xy);
    vec4 c = texelFetch(uNearColor, px, 0);
    if (c.a < 0.002) discard;
    fragColor = c;
    gl_FragDepth = texelFetch(uNearDepth, px, 0).r;
}
