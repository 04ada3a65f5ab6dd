// Stand-in for Mojang's PrimitiveTopology (com.mojang.blaze3d), written from the mod's callers.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES,
    TRIANGLES,
    QUADS
}
