package net.galbenix.mod.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.galbenix.mod.MagicDriveMod;
import net.galbenix.mod.entity.FlagBodyEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent state for a posable flag placed on a fence post.
 *
 * <p>Holds dye color and pattern layers like a banner, plus a yaw. The
 * yaw is authoritative server-side and is mirrored onto the visual
 * {@link FlagBodyEntity} tracked by {@link #displayEntityUuid}.</p>
 */
public class FlagBlockEntity extends BlockEntity {
    private DyeColor baseColor = DyeColor.WHITE;
    private BannerPatternLayers patterns = BannerPatternLayers.EMPTY;
    private float yawDegrees = 0f;
    @Nullable private UUID displayEntityUuid;

    public FlagBlockEntity(BlockPos pos, BlockState state) {
        super(MagicDriveMod.FLAG_BLOCK_ENTITY, pos, state);
    }

    public DyeColor getBaseColor() { return baseColor; }

    public BannerPatternLayers getPatterns() { return patterns; }

    public float getYawDegrees() { return yawDegrees; }

    public @Nullable UUID getDisplayEntityUuid() { return displayEntityUuid; }

    public void setDisplayEntityUuid(@Nullable UUID uuid) {
        this.displayEntityUuid = uuid;
        this.setChanged();
    }

    /**
     * Initialize the BE from the item stack used to place this flag.
     * Stores color, patterns, and yaw; marks the BE dirty and sends an update.
     */
    public void initFromStack(DyeColor color, BannerPatternLayers patternsIn, float yaw) {
        this.baseColor = color != null ? color : DyeColor.WHITE;
        this.patterns = patternsIn != null ? patternsIn : BannerPatternLayers.EMPTY;
        this.yawDegrees = Mth.wrapDegrees(yaw);
        this.setChanged();
        // The body is not touched here. On placement it is spawned afterwards and reads the yaw
        // directly.
        this.flushUpdate();
    }

    /** Set the flag's yaw, sync to body entity, mark dirty + flush. No-op if unchanged. */
    public void setYaw(float yaw) {
        // Ignore changes too small to matter.
        float wrapped = Mth.wrapDegrees(yaw);
        // Example: setYaw(370) wraps to 10. If the stored yaw is already 10, nothing is marked,
        // sent or pushed.
        if (Math.abs(wrapped - this.yawDegrees) < 0.001f) return;
        this.yawDegrees = wrapped;
        this.setChanged();
        this.flushUpdate();
        // This runs after the field is updated because pushYawToBody reads yawDegrees.
        pushYawToBody();
    }

    /** Push the current yaw onto the visual body entity, if still loaded. */
    private void pushYawToBody() {
        if (displayEntityUuid == null || level == null || level.isClientSide()) return;
        if (!(level instanceof ServerLevel sw)) return;
        Entity e = sw.getEntity(displayEntityUuid);
        if (e instanceof FlagBodyEntity body) {
            body.setYawDegrees(yawDegrees);
        }
    }

    /** Send the BE's current state to tracking clients. */
    private void flushUpdate() {
        if (level != null && !level.isClientSide()) {
            BlockState s = this.getBlockState();
            // Old and new states are the same. The call only makes tracking clients fetch the
            // update packet, and flag 3 is the usual notify-neighbours-and-clients value.
            level.sendBlockUpdated(worldPosition, s, s, 3);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput view) {
        super.saveAdditional(view);
        view.putString("BaseColor", this.baseColor.getSerializedName());
        view.store("Patterns", BannerPatternLayers.CODEC, this.patterns);
        view.putFloat("Yaw", this.yawDegrees);
        if (this.displayEntityUuid != null) {
            view.putString("DisplayEntity", this.displayEntityUuid.toString());
        }
    }

    @Override
    protected void loadAdditional(ValueInput view) {
        super.loadAdditional(view);
        // An unknown or missing color name falls back to white.
        this.baseColor = DyeColor.byName(view.getStringOr("BaseColor", "white"), DyeColor.WHITE);
        this.patterns = view.read("Patterns", BannerPatternLayers.CODEC).orElse(BannerPatternLayers.EMPTY);
        this.yawDegrees = view.getFloatOr("Yaw", 0f);
        String s = view.getStringOr("DisplayEntity", "");
        // An absent or empty entry leaves the current UUID as it is. An unparseable string clears
        // it.
        if (!s.isEmpty()) {
            try {
                this.displayEntityUuid = UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                this.displayEntityUuid = null;
            }
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter access) {
        super.applyImplicitComponents(access);
        DyeColor c = access.get(DataComponents.BASE_COLOR);
        // Only components present on the source replace the current values.
        if (c != null) this.baseColor = c;
        BannerPatternLayers p = access.get(DataComponents.BANNER_PATTERNS);
        if (p != null) this.patterns = p;
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Both values are always written back, so an item made from this block carries color and
        // patterns.
        builder.set(DataComponents.BASE_COLOR, this.baseColor);
        builder.set(DataComponents.BANNER_PATTERNS, this.patterns);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved data, including the DisplayEntity UUID, not only color,
        // patterns and yaw.
        return this.saveWithoutMetadata(registries);
    }
}
