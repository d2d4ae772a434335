/*
 * Loads GLSL text through the game's resource manager, inlines its include lines, then compiles a
 * vertex stage, an optional geometry stage and a fragment stage and links them into one program.
 * Per-stage shader objects are deleted whenever a later compile fails, and after every link
 * attempt, so only the program id outlives build. Uniform setters resolve each name once and reuse
 * the cached location. Because glUniform writes to whichever program is current, use() must come
 * before any setter call.
 */
package com.welrinor.client.gl;

import com.welrinor.CreateSky;
import com.mojang.blaze3d.platform.GlStateManager;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;

/** Loads GLSL sources from {@code shaders/clouds/}, links them, and exposes cached uniform setters. */
public final class GlProgram {
    private static final String DIR = "shaders/clouds/";

    public final int id;
    private final String name;
    /**
     * Uniform name to location cache; a name GL does not know is cached as -1, so it is never
     * queried again.
     */
    private final Object2IntOpenHashMap<String> locations = new Object2IntOpenHashMap<>();

    private GlProgram(int id, String name) {
        this.id = id;
        this.name = name;
        // MIN_VALUE marks an uncached name, because -1 is a real answer from glGetUniformLocation
        // and cannot double as the sentinel.
        this.locations.defaultReturnValue(Integer.MIN_VALUE);
    }

    private static String read(ResourceManager resources, String file) throws IOException {
        ResourceLocation id = CreateSky.id(DIR + file);
        Optional<Resource> resource = resources.getResource(id);
        // This IOException reaches build, which deletes any stages already compiled before
        // rethrowing.
        if (resource.isEmpty()) throw new IOException("Missing shader " + id);
        try (InputStream in = resource.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Expands {@code #include "file"} lines inline, each file at most once. */
    private static String preprocess(ResourceManager resources, String file, Set<String> included) throws IOException {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so the expanded text ends with the same blank
        // lines as the source.
        for (String line : read(resources, file).split("\r?\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#include")) {
                // The quotes are stripped after the directive, e.g. #include "noise.glsl" gives
                // noise.glsl; that name is also the key in the set of included files.
                String target = trimmed.substring("#include".length()).trim().replace("\"", "");
                // A second include of the same file would redefine its functions, so it is inlined once.
                if (included.add(target)) out.append(preprocess(resources, target, included));
                // The directive line itself becomes an empty line, whether or not the file was
                // inlined.
                out.append('\n');
            } else {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /** Loads a program from a pair of source files, binding {@code colorOutputs} to successive FBO attachments. */
    public static GlProgram load(ResourceManager resources, String vertex, String fragment, String... colorOutputs)
            throws IOException {
        // A null geometry file makes build compile only two stages.
        return build(resources, vertex, null, fragment, colorOutputs);
    }

    /** Loads a layered program: the shared layered vertex and geometry shaders plus the named fragment shader. */
    public static GlProgram loadLayered(ResourceManager resources, String fragment, String... colorOutputs)
            throws IOException {
        return build(resources, "layered.vsh", "layered.gsh", fragment, colorOutputs);
    }

    private static GlProgram build(
            ResourceManager resources, String vertex, String geometry, String fragment, String... colorOutputs)
            throws IOException {
        // Holds only stages that compiled, since compile deletes its own failed shader before
        // throwing.
        List<Integer> stages = new ArrayList<>(3);
        try {
            stages.add(compile(GL20.GL_VERTEX_SHADER, preprocess(resources, vertex, new HashSet<>()), vertex));
            if (geometry != null) stages.add(compile(GL32.GL_GEOMETRY_SHADER, preprocess(resources, geometry,
                    new HashSet<>()), geometry));
            stages.add(compile(GL20.GL_FRAGMENT_SHADER, preprocess(resources, fragment, new HashSet<>()), fragment));
        } catch (IOException e) {
            for (int stage : stages) GL20.glDeleteShader(stage);
            throw e;
        }
        int program = GL20.glCreateProgram();
        for (int stage : stages) GL20.glAttachShader(program, stage);
        // Output binding only takes effect at link, so it must precede glLinkProgram; for outputs
        // ("color", "extra") color goes to attachment 0 and extra to 1.
        for (int i = 0; i < colorOutputs.length; i++) {
            GL30.glBindFragDataLocation(program, i, colorOutputs[i]);
        }
        GL20.glLinkProgram(program);
        // The linked program keeps its code, so stage objects are freed here; this runs before the
        // status check so a failed link leaks none.
        for (int stage : stages) {
            GL20.glDetachShader(program, stage);
            GL20.glDeleteShader(stage);
        }
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            // The info log is read with a cap of 32768 characters.
            String log = GL20.glGetProgramInfoLog(program, 32768);
            GL20.glDeleteProgram(program);
            throw new IOException("Couldn't link sky shader " + fragment + ": " + log);
        }
        // The fragment file name becomes the program's name for toString.
        return new GlProgram(program, fragment);
    }

    private static int compile(int type, String source, String file) throws IOException {
        int shader = GL20.glCreateShader(type);
        // Replace non-ASCII characters, which GLSL compilers may reject.
        GlStateManager.glShaderSource(shader, List.of(source.replaceAll("[^\\x00-\\x7F]", " ")));
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 32768);
            GL20.glDeleteShader(shader);
            throw new IOException("Couldn't compile sky shader " + file + ": " + log);
        }
        return shader;
    }

    public void use() {
        GlStateManager._glUseProgram(id);
    }

    private int location(String name) {
        int location = this.locations.getInt(name);
        // The first call per name asks GL, and later calls read the map.
        if (location == Integer.MIN_VALUE) {
            location = GL20.glGetUniformLocation(this.id, name);
            this.locations.put(name, location);
        }
        return location;
    }

    /**
     * With location -1, GL ignores the call, so unknown uniforms are silently skipped.
     */
    public void set(String name, int value) { GL20.glUniform1i(location(name), value); }
    public void set(String name, int x, int y) { GL20.glUniform2i(location(name), x, y); }
    public void set(String name, int x, int y, int z) { GL20.glUniform3i(location(name), x, y, z); }
    public void set(String name, float value) { GL20.glUniform1f(location(name), value); }
    public void set(String name, float x, float y) { GL20.glUniform2f(location(name), x, y); }
    public void set(String name, float x, float y, float z) { GL20.glUniform3f(location(name), x, y, z); }
    public void set(String name, float x, float y, float z, float w) { GL20.glUniform4f(location(name), x, y, z, w); }
    public void set(String name, Vector3f value) { GL20.glUniform3f(location(name), value.x, value.y, value.z); }

    public void set(String name, Matrix4f matrix) {
        int location = location(name);
        // A negative location skips the buffer work entirely.
        if (location < 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = stack.mallocFloat(16);
            // JOML writes the 16 floats in column-major order, which is why transpose is false.
            matrix.get(buffer);
            GL20.glUniformMatrix4fv(location, false, buffer);
        }
    }

    /**
     * The cached locations and this id are meaningless after deletion.
     */
    public void delete() {
        GL20.glDeleteProgram(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
