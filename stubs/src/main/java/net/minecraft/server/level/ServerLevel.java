// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level), written from the mod's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

/**
 * A server-side level: the map-backed Level plus game rules (the server's, shared by its levels),
 * saved data, forced chunks, the world border and the level tick (time, entities, block entity tickers).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final GameRules gameRules;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final PoiManager poiManager = new PoiManager();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.gameRules = server != null ? server.getGameRules() : new GameRules();
        if (server != null) server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Marks a chunk as kept loaded (or not); returns whether that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** Sets the weather; the clear/rain durations are not counted down here. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** One game tick: time moves on, entities tick, block entity tickers run, then the entity tracker sends changes. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        tickEntities();
        tickBlockEntities();
        LocalClientTracking.sendChanges(this);
    }

    @Override
    protected void onEntityAdded(Entity entity) {
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        for (ServerPlayer p : players()) {
            if (p != entity) LocalClientTracking.startTracking(entity, p);
        }
    }

    @Override
    protected void onEntityRemoved(Entity entity) {
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        LocalClientTracking.stopTracking(entity);
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        for (StructureStart start : generatedStarts.getOrDefault(chunk.getPos().pack(), List.of())) {
            chunk.setStartForStructure(start.getStructure(), start);
        }
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, false);
    }

    /** Structure starts that world generation put in chunks not yet loaded, by packed chunk pos. */
    private final java.util.Map<Long, List<StructureStart>> generatedStarts = new java.util.HashMap<>();

    /**
     * World generation's part: a structure (taken from the structure registry, where the game's worldgen
     * data has it) starting in startChunk with these pieces; the start is on that chunk when it loads.
     */
    public StructureStart generateStructure(ResourceKey<Structure> key, ChunkPos startChunk, List<StructurePiece> pieces) {
        net.minecraft.core.Registry<Structure> reg = registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        Structure structure = reg.getValue(key);
        if (structure == null) structure = net.minecraft.core.Registry.register(reg, key, new Structure());
        StructureStart start = new StructureStart(structure, startChunk, pieces);
        generatedStarts.computeIfAbsent(startChunk.pack(), k -> new ArrayList<>()).add(start);
        return start;
    }

    // ---- particles (nobody watches them here; the count is returned) ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return count;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return count;
    }

    // ---- explosions ----

    public ServerExplosion explode(Entity source, double x, double y, double z, float radius,
                                   Level.ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction, null, null, WeightedList.of(), null);
    }

    public ServerExplosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                                   double x, double y, double z, float radius, boolean fire,
                                   Level.ExplosionInteraction interaction, ParticleOptions smallParticles,
                                   ParticleOptions largeParticles, WeightedList<?> blockParticles,
                                   Holder<SoundEvent> sound) {
        boolean breaks = interaction != Level.ExplosionInteraction.NONE && interaction != Level.ExplosionInteraction.TRIGGER;
        ServerExplosion explosion = new ServerExplosion(this, source, new Vec3(x, y, z), radius, breaks);
        explosion.explode();
        return explosion;
    }
}
