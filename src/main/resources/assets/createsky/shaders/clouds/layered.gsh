#version 150

// Sends each instance's triangle to the layer of the layered framebuffer it belongs to,
// and hands that layer index on to the fragment shader.
layout(triangles) in;
layout(triangle_strip, max_vertices = 3) out;

flat in int vLayer[];
flat out int layer;

void main() {
    for (int i = 0; i < 3; i++) {
        gl_Layer = vLayer[0];
        layer = vLayer[0];
        gl_Position = gl_in[i].gl_Position;
        EmitVertex();
    }
    EndPrimitive();
}
