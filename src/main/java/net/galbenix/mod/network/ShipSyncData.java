/*
 * Converts ship data to and from two compound tags: a hull compound with the block list, local
 * bounding box and captured paintings, item frames and cushions, and a meta compound with mode,
 * fluid surface height and leash links. The build methods write fixed keys, and the extract
 * methods read those same keys back. When a key is missing, the extract methods fall back to an
 * empty list, a zero or a default. The NBT serializer and encodedSize use the same trusted
 * compound codec, so a size measured here matches what that serializer writes and can be compared
 * with MAX_HULL_BYTES.
 */
package net.galbenix.mod.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.world.phys.AABB;
import net.galbenix.mod.ship.CapturedCushion;
import net.galbenix.mod.ship.CapturedItemFrame;
import net.galbenix.mod.ship.CapturedPainting;
import net.galbenix.mod.ship.ShipMode;
import net.galbenix.mod.ship.StoredBlock;

/**
 * Helper class that packs/unpacks ship sync data into two {@code CompoundTag}s:
 * a hull compound (blocks, box, paintings, item frames, cushions) and a meta
 * compound (ship mode, fluid surface Y, leash tuples).
 */
public final class ShipSyncData {
    /**
     * Holds only static members and is never instantiated.
     */
    private ShipSyncData() {}

    /** The {@link EntityDataSerializer} for a {@link CompoundTag}. */
    public static final EntityDataSerializer<CompoundTag> NBT =
            EntityDataSerializer.forValueType(ByteBufCodecs.TRUSTED_COMPOUND_TAG);

    /** Size limit in bytes for an encoded hull compound. */
    public static final int MAX_HULL_BYTES = 7_000_000;

    /**
     * Builds the hull compound: blocks, bounding box, paintings, item frames and cushions.
     */
    public static CompoundTag buildHull(
            List<StoredBlock> blocks,
            AABB localBounds,
            List<CapturedPainting> paintings,
            List<CapturedItemFrame> frames,
            List<CapturedCushion> cushions,
            RegistryAccess registries
    ) {
        // Each section sits under its own key, and the extract methods read exactly these names,
        // so renaming a key on one side breaks the round trip silently and yields empty data.
        CompoundTag nbt = new CompoundTag();

        // Blocks
        ListTag blockList = new ListTag();
        // The list keeps the input order, and extractBlocks rebuilds the blocks in that same
        // order.
        for (StoredBlock block : blocks) {
            blockList.add(block.toClientNbt());
        }
        nbt.put("Blocks", blockList);

        // Bounding box
        CompoundTag boxNbt = new CompoundTag();
        // Six doubles store the local bounds. extractCollisionBox reads any missing one as 0, so
        // an absent Box comes back as a zero-size box at the origin.
        boxNbt.putDouble("MinX", localBounds.minX);
        boxNbt.putDouble("MinY", localBounds.minY);
        boxNbt.putDouble("MinZ", localBounds.minZ);
        boxNbt.putDouble("MaxX", localBounds.maxX);
        boxNbt.putDouble("MaxY", localBounds.maxY);
        boxNbt.putDouble("MaxZ", localBounds.maxZ);
        nbt.put("Box", boxNbt);

        // Paintings
        ListTag paintingList = new ListTag();
        for (CapturedPainting p : paintings) paintingList.add(p.toNbt());
        nbt.put("Paintings", paintingList);

        // Item frames
        ListTag frameList = new ListTag();
        // Only item frames need the registries here, and extractItemFrames must be given
        // registries as well to read them back.
        for (CapturedItemFrame f : frames) frameList.add(f.toNbt(registries));
        nbt.put("ItemFrames", frameList);

        // Cushions
        ListTag cushionList = new ListTag();
        for (CapturedCushion c : cushions) cushionList.add(c.toNbt());
        nbt.put("Cushions", cushionList);

        return nbt;
    }

    /**
     * Builds the meta compound: ship mode, fluid surface Y, and the optional leash
     * tuples ([source entity id, fenceX, fenceY, fenceZ]).
     */
    public static CompoundTag buildMeta(
            ShipMode shipMode,
            int shipFluidSurfaceY,
            List<int[]> leashData
    ) {
        CompoundTag nbt = new CompoundTag();
        // A null mode is written as WATER, which is the same value extractShipMode uses for a
        // missing key.
        nbt.putString("ShipMode", (shipMode != null ? shipMode : ShipMode.WATER).name());
        // Always written, so extractFluidSurfaceY returns Integer.MIN_VALUE only for a compound
        // built elsewhere without this key.
        nbt.putInt("FluidSurfaceY", shipFluidSurfaceY);
        // The Leashes key is left out for null or empty input. extractLeashPairs then returns an
        // empty list, so both cases read back the same.
        if (leashData != null && !leashData.isEmpty()) {
            ListTag leashList = new ListTag();
            // Each array needs at least four entries, and anything past index 3 is dropped. For
            // example, {42, 10, 64, -5} is stored as id=42, fx=10, fy=64, fz=-5, and a shorter
            // array throws ArrayIndexOutOfBoundsException.
            for (int[] pair : leashData) {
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

    // ─── Extract ────────────────────────────────────────────────────────────────

    public static List<StoredBlock> extractBlocks(CompoundTag hull) {
        // A missing Blocks key gives an empty list. Otherwise each entry is decoded in stored
        // order.
        List<StoredBlock> blocks = new ArrayList<>();
        ListTag blockList = hull.getListOrEmpty("Blocks");
        for (int i = 0; i < blockList.size(); i++) {
            blocks.add(StoredBlock.fromNbt(blockList.getCompoundOrEmpty(i)));
        }
        return blocks;
    }

    public static AABB extractCollisionBox(CompoundTag hull) {
        CompoundTag boxNbt = hull.getCompoundOrEmpty("Box");
        return new AABB(
                boxNbt.getDoubleOr("MinX", 0),
                boxNbt.getDoubleOr("MinY", 0),
                boxNbt.getDoubleOr("MinZ", 0),
                boxNbt.getDoubleOr("MaxX", 0),
                boxNbt.getDoubleOr("MaxY", 0),
                boxNbt.getDoubleOr("MaxZ", 0)
        );
    }

    public static List<CapturedPainting> extractPaintings(CompoundTag hull) {
        List<CapturedPainting> result = new ArrayList<>();
        ListTag list = hull.getListOrEmpty("Paintings");
        for (int i = 0; i < list.size(); i++) {
            result.add(CapturedPainting.fromNbt(list.getCompoundOrEmpty(i)));
        }
        return result;
    }

    public static List<CapturedCushion> extractCushions(CompoundTag hull) {
        List<CapturedCushion> result = new ArrayList<>();
        ListTag list = hull.getListOrEmpty("Cushions");
        for (int i = 0; i < list.size(); i++) {
            result.add(CapturedCushion.fromNbt(list.getCompoundOrEmpty(i)));
        }
        return result;
    }

    public static List<CapturedItemFrame> extractItemFrames(CompoundTag hull, RegistryAccess registries) {
        List<CapturedItemFrame> result = new ArrayList<>();
        ListTag list = hull.getListOrEmpty("ItemFrames");
        for (int i = 0; i < list.size(); i++) {
            result.add(CapturedItemFrame.fromNbt(list.getCompoundOrEmpty(i), registries));
        }
        return result;
    }

    public static ShipMode extractShipMode(CompoundTag meta) {
        // WATER is both the default when the key is absent and the fallback handed to fromName.
        return ShipMode.fromName(meta.getStringOr("ShipMode", "WATER"), ShipMode.WATER);
    }

    public static int extractFluidSurfaceY(CompoundTag meta) {
        return meta.getIntOr("FluidSurfaceY", Integer.MIN_VALUE);
    }

    /** @return list of int[4] = {sourceEntityId, fenceX, fenceY, fenceZ} */
    public static List<int[]> extractLeashPairs(CompoundTag meta) {
        List<int[]> result = new ArrayList<>();
        ListTag list = meta.getListOrEmpty("Leashes");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag lnbt = list.getCompoundOrEmpty(i);
            // Missing fields read as 0, so a partial entry still produces a tuple (entity id 0,
            // fence at the origin) rather than being skipped.
            result.add(new int[]{
                    lnbt.getIntOr("id", 0),
                    lnbt.getIntOr("fx", 0),
                    lnbt.getIntOr("fy", 0),
                    lnbt.getIntOr("fz", 0)
            });
        }
        return result;
    }

    // ─── Misc helper ───────────────────────────────────────────────────────────────

    /** Measures the encoded byte size of a compound tag. */
    public static int encodedSize(CompoundTag tag) {
        // The heap buffer grows as the tag is written. The finally block releases it even if
        // encoding throws, and after this single encode readableBytes equals the number of bytes
        // written.
        ByteBuf buf = Unpooled.buffer();
        try {
            ByteBufCodecs.TRUSTED_COMPOUND_TAG.encode(buf, tag);
            return buf.readableBytes();
        } finally {
            buf.release();
        }
    }

}
