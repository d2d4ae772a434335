#version 150

// The fullscreen triangle of an instanced draw: one instance per layer of the target.
flat out int vLayer;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    vLayer = gl_InstanceID;
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
