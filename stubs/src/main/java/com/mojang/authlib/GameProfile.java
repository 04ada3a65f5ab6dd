// Stand-in for authlib's GameProfile (com.mojang.authlib), written from the mod's callers.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account id and name. */
public record GameProfile(UUID id, String name) {
}
