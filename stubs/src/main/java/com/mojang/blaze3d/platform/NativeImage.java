// Stand-in for Mojang's NativeImage (com.mojang.blaze3d.platform), written from the mod's callers.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;

/** Image bytes read from a PNG stream; width and height come from the PNG header. */
public class NativeImage implements AutoCloseable {
    private final byte[] bytes;
    private final int width;
    private final int height;

    private NativeImage(byte[] bytes, int width, int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] b = in.readAllBytes();
        if (b.length < 24 || (b[0] & 0xFF) != 0x89 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') {
            throw new IOException("Bad PNG header");
        }
        return new NativeImage(b, readInt(b, 16), readInt(b, 20));
    }

    private static int readInt(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    public int getHeight() { return height; }

    @Override
    public void close() {}
}
