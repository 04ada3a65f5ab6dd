package net.galbenix.mod;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-world switch for the enderman block guard. While enabled, endermen cannot pick up gravel,
 * moss, pale moss or mud (see {@code EndermanTakeBlockGoalMixin}). Off until an operator turns it
 * on with {@code /endermanguard on}.
 */
public class EndermanBlockGuardState extends SavedData {
    public static final String ID = "magicdrive_enderman_guard";

    /** Saved as the bare boolean. */
    private static final Codec<EndermanBlockGuardState> CODEC =
            Codec.BOOL.xmap(EndermanBlockGuardState::new, EndermanBlockGuardState::isEnabled);

    /** The no-arg constructor gives the default, disabled state for a world with no record. */
    public static final SavedDataType<EndermanBlockGuardState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("magicdrive", ID),
            EndermanBlockGuardState::new,
            CODEC,
            null);

    private boolean enabled;

    public EndermanBlockGuardState() {
        this(false);
    }

    private EndermanBlockGuardState(boolean enabled) {
        this.enabled = enabled;
    }

    public static EndermanBlockGuardState get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setDirty();
    }
}
