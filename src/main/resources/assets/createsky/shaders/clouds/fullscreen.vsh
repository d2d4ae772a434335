#version 150

// One triangle that covers the screen, built from the vertex id alone (no attributes):
// vertices (-1,-1), (3,-1), (-1,3).
out vec2 vUv;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    vUv = p;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
