package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

/**
 * A ship entity's block data, collision box, paintings, item frames,
 * leashes, mode and fluid surface, packed into one CompoundTag.
 */
public record ShipBlocksPayload(int entityId, CompoundTag data) implements
    CustomPacketPayload {

    public static final Type<ShipBlocksPayload> ID = new Type<>(
        Identifier.fromNamespaceAndPath("magicdrive", "ship_blocks"));

    /**
     * The entity id is written before the whole tag. Every section lives inside the tag, so a new
     * section needs a new key in buildData and a matching extract method, not a codec change.
     */
    public static final StreamCodec<ByteBuf, ShipBlocksPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT,
        ShipBlocksPayload::entityId,
        ByteBufCodecs.TRUSTED_COMPOUND_TAG,
        ShipBlocksPayload::data,
        ShipBlocksPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * Build the CompoundTag data for this payload.
     *
     * @param shipMode      name of the ship mode, read back by {@link #extractShipMode}.
     * @param fluidSurfaceY fluid surface Y, read back by {@link #extractFluidSurfaceY}.
     */
    public static CompoundTag buildData(
        List<StoredBlock> blocks,
        AABB collisionBox,
        List<CapturedPainting> paintings,
        List<CapturedItemFrame> itemFrames,
        List<int[]> leashPairs,
        String shipMode,
        int fluidSurfaceY,
        RegistryAccess registries
    ) {
        // The keys written here are the ones the extract methods read back. Renaming a key on only
        // one side makes the reader quietly fall back to its default.
        CompoundTag nbt = new CompoundTag();

        // Block order is kept, so extractBlocks returns blocks in the same order as the input
        // list.
        ListTag blockList = new ListTag();
        for (StoredBlock block : blocks) {
            blockList.add(block.toClientNbt());
        }
        nbt.put("Blocks", blockList);

        // The box is always written. extractCollisionBox falls back to 0.0 per coordinate only for
        // tags that lack it.
        CompoundTag boxNbt = new CompoundTag();
        boxNbt.putDouble("MinX", collisionBox.minX);
        boxNbt.putDouble("MinY", collisionBox.minY);
        boxNbt.putDouble("MinZ", collisionBox.minZ);
        boxNbt.putDouble("MaxX", collisionBox.maxX);
        boxNbt.putDouble("MaxY", collisionBox.maxY);
        boxNbt.putDouble("MaxZ", collisionBox.maxZ);
        nbt.put("Box", boxNbt);

        ListTag paintingList = new ListTag();
        for (CapturedPainting p : paintings) paintingList.add(p.toNbt());
        nbt.put("Paintings", paintingList);

        // Item frames need registries to serialize their contents.
        ListTag frameList = new ListTag();
        for (CapturedItemFrame f : itemFrames) frameList.add(f.toNbt(registries));
        nbt.put("ItemFrames", frameList);

        nbt.putString("ShipMode", shipMode);
        nbt.putInt("FluidSurfaceY", fluidSurfaceY);

        // Leash pairs are only written when there are any.
        if (leashPairs != null && !leashPairs.isEmpty()) {
            // Null and empty input both leave out the Leashes key. extractLeashPairs then returns
            // an empty list, never null.
            ListTag leashList = new ListTag();
            // Each pair must hold at least four ints: id, then fx, fy, fz. A shorter array throws,
            // and extra entries are dropped.
            for (int[] pair : leashPairs) {
                CompoundTag lnbt = new CompoundTag();
                lnbt.putInt("id", pair[0]);
                lnbt.putInt("fx", pair[1]);
                lnbt.putInt("fy", pair[2]);
                lnbt.putInt("fz", pair[3]);
                leashList.add(lnbt);
            }
            nbt.put("Leashes", leashList);
        }

        return nbt;
    }

    /** Parse the captured-painting snapshots shipped in this payload. */
    public List<CapturedPainting> extractPaintings() {
        List<CapturedPainting> result = new ArrayList<>();
        // A missing key gives an empty list. An entry that is not a compound reaches fromNbt as an
        // empty compound.
        ListTag list = data.getListOrEmpty("Paintings");
        for (int i = 0; i < list.size(); i++) {
            result.add(CapturedPainting.fromNbt(list.getCompoundOrEmpty(i)));
        }
        return result;
    }

    /** Parse the leash pairs shipped in this payload: each entry is
     *  {@code [id, fx, fy, fz]}. */
    public List<int[]> extractLeashPairs() {
        List<int[]> result = new ArrayList<>();
        ListTag list = data.getListOrEmpty("Leashes");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag lnbt = list.getCompoundOrEmpty(i);
            // Any field missing from an entry decodes as 0.
            result.add(new int[]{
                lnbt.getIntOr("id", 0),
                lnbt.getIntOr("fx", 0),
                lnbt.getIntOr("fy", 0),
                lnbt.getIntOr("fz", 0)});
        }
        return result;
    }

    /** Parse the captured-item-frame snapshots shipped in this payload. */
    public List<CapturedItemFrame> extractItemFrames(RegistryAccess registries) {
        List<CapturedItemFrame> result = new ArrayList<>();
        ListTag list = data.getListOrEmpty("ItemFrames");
        for (int i = 0; i < list.size(); i++) {
            result.add(CapturedItemFrame.fromNbt(list.getCompoundOrEmpty(i), registries));
        }
        return result;
    }

    /**
     * Parse the block list from the data.
     */
    public List<StoredBlock> extractBlocks() {
        List<StoredBlock> blocks = new ArrayList<>();
        ListTag blockList = data.getListOrEmpty("Blocks");
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag compound = blockList.getCompoundOrEmpty(i);
            blocks.add(StoredBlock.fromNbt(compound));
        }
        return blocks;
    }

    /** Parse ship mode from the data. Defaults to WATER if missing. */
    public ShipMode extractShipMode() {
        // A missing key reads as "WATER". The second argument is the fallback that fromName is
        // given.
        return ShipMode.fromName(data.getStringOr("ShipMode", "WATER"), ShipMode.WATER);
    }

    /**
     * Read the fluid-surface Y, or {@code Integer.MIN_VALUE} if the key is missing.
     */
    public int extractFluidSurfaceY() {
        // buildData always writes this key, so MIN_VALUE only appears for data built without it.
        return data.getIntOr("FluidSurfaceY", Integer.MIN_VALUE);
    }

    /**
     * Parse the collision box from the data.
     */
    public AABB extractCollisionBox() {
        // A missing Box gives a zero-size box at the origin.
        CompoundTag boxNbt = data.getCompoundOrEmpty("Box");
        return new AABB(
            boxNbt.getDoubleOr("MinX", 0.0),
            boxNbt.getDoubleOr("MinY", 0.0),
            boxNbt.getDoubleOr("MinZ", 0.0),
            boxNbt.getDoubleOr("MaxX", 0.0),
            boxNbt.getDoubleOr("MaxY", 0.0),
            boxNbt.getDoubleOr("MaxZ", 0.0)
        );
    }
}
