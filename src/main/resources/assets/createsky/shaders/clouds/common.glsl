// The storms' shape as Storm.java gives it, shared by the cloud cover (columns.fsh) and the
// distant rain (shafts.fsh). A storm is (x, z, radius, strength); its info is (thunder,
// phase 1, phase 2, unused).

// Storm.ragged: the storm's edge, as a factor of its radius, in the direction of d.
float stormEdge(vec2 d, vec2 phase) {
    float a = atan(d.y, d.x);
    return 1.0 + 0.18 * (sin(3.0 * a + phase.x) + 0.6 * sin(5.0 * a + phase.y)) / 1.6;
}

// Storm.rainAt at offset d from the storm's centre.
float stormRain(vec2 d, vec4 storm, vec2 phase) {
    float edge = storm.z * stormEdge(d, phase);
    return storm.w * (1.0 - smoothstep(edge * 0.55, edge, length(d)));
}
