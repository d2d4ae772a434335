package net.irisshaders.iris.shaderpack.include;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Stand-in for Iris's IncludeGraph: the pack's shader files, read from its shaders folder. */
public class IncludeGraph {

    private final Map<String, List<String>> nodes = new TreeMap<>();

    public IncludeGraph(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file) && file.getFileName().toString().matches(".*\\.(glsl|[vfgc]sh|tcs|tes)")) {
                    // Keyed by the path inside the pack, so file order and names don't depend on the OS.
                    nodes.put(root.relativize(file).toString().replace('\\', '/'),
                            Files.readAllLines(file, StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** Each shader file's lines, by its path inside the pack. */
    public Map<String, List<String>> getNodes() {
        return nodes;
    }
}
