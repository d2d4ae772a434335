package net.irisshaders.iris.shaderpack;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.shaderpack.include.IncludeGraph;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;

/**
 * Stand-in for Iris's ShaderPack: builds the options, then runs each source's conditionals with the
 * environment and the booleans that are on defined; a live {@code #error} fails the pack.
 */
public class ShaderPack {

    /** A directive: its word, the name after it and the rest. */
    private static final Pattern DIRECTIVE = Pattern.compile("#\\s*(\\w+)\\s*(\\w*)(.*)");

    private final ShaderPackOptions shaderPackOptions;

    public ShaderPack(Path root, Map<String, String> changedConfigs, ImmutableList<String> environmentDefines,
            boolean isZip) throws IOException {
        IncludeGraph graph = new IncludeGraph(root);
        shaderPackOptions = new ShaderPackOptions(graph, changedConfigs);
        Set<String> defined = new HashSet<>();
        environmentDefines.forEach(define -> defined.add(define.split("\\s+")[0]));
        shaderPackOptions.getOptionSet().getBooleanOptions().keySet().forEach(name -> {
            if (shaderPackOptions.getOptionValues().getBooleanValueOrDefault(name)) {
                defined.add(name);
            }
        });
        graph.getNodes().forEach((file, lines) -> {
            // One entry per open conditional: {the enclosing code is live, a branch has been taken}.
            Deque<boolean[]> open = new ArrayDeque<>();
            boolean live = true;
            for (String line : lines) {
                Matcher m = DIRECTIVE.matcher(line.trim());
                if (!m.matches()) {
                    continue;
                }
                switch (m.group(1)) {
                    // #if and #elif expressions aren't evaluated; they count as true.
                    case "ifdef", "ifndef", "if" -> {
                        boolean taken = live && (m.group(1).equals("if") || defined.contains(m.group(2)) == m.group(1).equals("ifdef"));
                        open.push(new boolean[] {live, taken});
                        live = taken;
                    }
                    case "elif", "else" -> {
                        boolean[] top = open.element();
                        live = top[0] && !top[1];
                        top[1] |= live;
                    }
                    case "endif" -> live = open.pop()[0];
                    case "error" -> {
                        if (live) {
                            throw new IllegalStateException(file + ": #error " + (m.group(2) + m.group(3)).trim());
                        }
                    }
                    default -> {
                    }
                }
            }
        });
    }

    public ShaderPackOptions getShaderPackOptions() {
        return shaderPackOptions;
    }
}
