// Stand-in for Mojang's BufferUploader: remembers the vertex array the game drew with last.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    /** The vertex array bound by the game's last draw, 0 once forgotten. */
    public static int lastVertexArray;

    private BufferUploader() {}

    public static void invalidate() { lastVertexArray = 0; }
}
