/*
 * Checks the game both from outside and from inside. start launches the launcher class in a child
 * JVM with this run's classpath, types console commands followed by stop, and returns the printed
 * lines that are not log lines; the console tests match these against exact replies. The last two
 * tests use the in-process TestGame server instead. One watches tab-list packets for a pumpkin
 * wearer; the other stops a separate server and checks that an assembled ship is put back into the
 * world.
 */
package net.galbenix.mod;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;

import net.galbenix.mod.entity.ShipEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRule;
import org.junit.jupiter.api.Test;

/** The start as a user runs it (the launcher in its own JVM, commands typed at its console), joining and stopping. */
class StartTest {
    /** This class builds at x = 1000 * test, z = Z. */
    private static final int Z = 41000;

    /** Starts the game in its own JVM, types the lines and "stop" at its console; returns what it printed. */
    private static List<String> start(String... lines) throws Exception {
        // The child uses the running JVM's java binary and classpath, so it loads the same mod and
        // game classes; stderr is merged into stdout so any error text shows in out.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.StandInLauncher")
            .redirectErrorStream(true).start();
        // Closing the writer at the end of the try ends the child's stdin after stop.
        try (Writer console = new OutputStreamWriter(game.getOutputStream(), UTF_8)) {
            for (String line : lines) console.write(line + "\n");
            console.write("stop\n");
        }
        // Read to the end of the stream before waitFor: the read returns once the child closes its
        // output, and draining it first keeps a full pipe from stalling the child.
        String out = new String(game.getInputStream().readAllBytes(), UTF_8);
        // At most sixty seconds; the captured output becomes the failure message.
        assertTrue(game.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, game.exitValue(), out);
        // The prompt line shows the start reached its console loop.
        assertTrue(out.contains("Done: type a command, or stop"), out);
        // The console's answers, without the log lines.
        return out.lines().filter(l -> !l.startsWith("[")).toList();
    }

    @Test
    void startingRegistersEveryBlockItemEntityTypeAndGameRuleOfTheMod() throws Exception {
        int blocks = 0, items = 0, types = 0, rules = 0;
        // Counts the mod's public static fields by the kind of object they hold; an Item[] adds
        // one per element, so SAIL_ITEMS with n entries counts n items.
        for (Field f : MagicDriveMod.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            Object value = f.get(null);
            if (value instanceof Block) blocks++;
            if (value instanceof Item) items++;
            if (value instanceof Item[] array) items += array.length;
            if (value instanceof EntityType) types++;
            if (value instanceof GameRule) rules++;
        }
        String expected = "Mods registered " + blocks + " blocks, " + items + " items, " + types + " entity types, "
            + rules + " game rules";
        // List.contains needs one printed line equal to the whole summary, not a line that only
        // includes it.
        assertTrue(start().contains(expected), expected);
    }

    @Test
    void windInfoAnswersAtTheConsole() throws Exception {
        List<String> out = start("/wind info");
        // Only the start of the line is checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Wind: 0.0°, base 2.50 b/s")), out.toString());
    }

    @Test
    void aGameRuleIsSetAndReadUnderItsSailsAndAirshipsNameWithinItsRange() throws Exception {
        // The rule is typed under one namespace, but the replies name it
        // magicdrive:max_ship_speed; its bounds are 1 and 25.
        List<String> out = start(
            "/gamerule sailsandairships:max_ship_speed 20",
            "/gamerule sailsandairships:max_ship_speed 26",
            "/gamerule sailsandairships:max_ship_speed 0",
            "/gamerule sailsandairships:max_ship_speed");
        // Only the last four lines are compared, since the start prints other lines first; the
        // refused 26 and 0 leave 20 in place, as the final query shows.
        assertEquals(List.of(
            "Gamerule magicdrive:max_ship_speed is now set to: 20",
            "Integer must not be more than 25, found 26",
            "Integer must not be less than 1, found 0",
            "Gamerule magicdrive:max_ship_speed is currently set to: 20"), out.subList(out.size() - 4, out.size()));
    }

    @Test
    void endermanGuardOnTurnsTheGuardOn() throws Exception {
        // A new world starts with the guard off; the query, the switch and the second query give
        // the last three lines.
        List<String> out = start("/endermanguard", "/endermanguard on", "/endermanguard");
        assertEquals(List.of(
            "Enderman block guard is off in this world.",
            "Enderman block guard turned on in this world.",
            "Enderman block guard is on in this world."), out.subList(out.size() - 3, out.size()));
    }

    @Test
    void aListedPlayerWearingACarvedPumpkinIsHiddenFromTheOthersTabLists() {
        ServerPlayer onlooker = TestGame.join("onlooker7", 7000.5, 64, Z);
        ServerPlayer wearer = TestGame.join("PumpkinWearer", 7001.5, 64, Z);
        // The checks rely on this freshly built packet being equal to the one the server sends.
        Packet<?> hide = new ClientboundPlayerInfoRemovePacket(List.of(wearer.getUUID()));
        try {
            wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            // One tick lets the server notice the new head item.
            TestGame.tick(1);
            assertTrue(onlooker.connection.sentPackets.contains(hide));
            // The wearer is not removed from its own list, while a player who joins afterwards is
            // told to hide the wearer at once.
            assertFalse(wearer.connection.sentPackets.contains(hide));
            assertTrue(TestGame.join("latecomer7", 7002.5, 64, Z).connection.sentPackets.contains(hide));
        } finally {
            // Taking the pumpkin off in finally puts the wearer back on the lists for later tests,
            // even when an assertion failed.
            wearer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            TestGame.tick(1);
        }
        List<Packet<?>> sent = onlooker.connection.sentPackets;
        // Once the pumpkin is off, the onlooker's latest packet lists the wearer again.
        assertTrue(sent.get(sent.size() - 1) instanceof ClientboundPlayerInfoUpdatePacket);
    }

    @Test
    void stoppingTheServerPutsBackAShipThatIsStillAssembled() {
        // A server of its own (the mod started with the shared one), so that stopping it leaves the shared one running.
        MinecraftServer shared = TestGame.SERVER;
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        // The level is passed explicitly, and the captain is built and placed by hand, because
        // TestGame.join only joins the shared server.
        BlockPos drive = TestGame.hull(level, 6000, Z, Blocks.WATER, Blocks.OAK_PLANKS);
        ServerPlayer captain = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(new byte[] {6}), "stopper6"));
        captain.setPos(6000.5, 64, Z + 1.5);
        server.getPlayerList().placeNewPlayer(captain);
        ShipEntity ship = TestGame.assemble(level, drive, captain);
        // The drive is air while the ship is assembled.
        assertTrue(level.getBlockState(drive).isAir());

        server.stopServer();

        assertTrue(ship.isRemoved());
        assertTrue(level.getBlockState(drive).is(MagicDriveMod.MAGIC_DRIVE_BLOCK));
        // The offset (0, -1, 2) from the drive is (6000, 63, Z + 2), a deck plank, which has to be
        // back as well.
        assertTrue(level.getBlockState(drive.offset(0, -1, 2)).is(Blocks.OAK_PLANKS));
        assertFalse(shared.isStopped());
    }
}
