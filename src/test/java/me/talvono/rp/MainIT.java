/*
 * Integration tests that load the built plug-in jar through Bukkit's SimplePluginManager on a
 * mocked Server, then fire redstone and piston events at it. They check per-chunk counting by
 * watching for blocks set to fire and for world sounds and effects. The server, scheduler, manager
 * and plug-in are static and shared by every test. Each test instance gets fresh World and Chunk
 * mocks and a tick time starting at 100. A test moves to a new chunk by replacing the chunk field
 * before calling block().
 */
package me.talvono.rp;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.Collections;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Loads target/rp-1.0.jar with Bukkit's own plug-in manager on a mocked host and fires events
 * through it. Each test counts in chunks of its own.
 */
class MainIT {

	static Server server = mock(Server.class);
	static BukkitScheduler scheduler = mock(BukkitScheduler.class);
	static SimplePluginManager manager = new SimplePluginManager(server, new SimpleCommandMap(server));
	static Plugin plugin;

	World world = mock(World.class);
	Chunk chunk = mock(Chunk.class);
	long time = 100;

	@BeforeAll
	static void load() throws Exception {
		when(server.getLogger()).thenReturn(Logger.getLogger("rp"));
		// Returning true makes each callEvent from the test thread count as a main-thread call.
		when(server.isPrimaryThread()).thenReturn(true);
		when(server.getPluginManager()).thenReturn(manager);
		when(server.getScheduler()).thenReturn(scheduler);
		// Bukkit.setServer accepts a server only once, which is why this setup is static and runs
		// once for the class.
		Bukkit.setServer(server);
		manager.registerInterface(JavaPluginLoader.class);
		// The jar must already exist at this relative path when the tests run.
		plugin = manager.loadPlugin(new File("target/rp-1.0.jar"));
		manager.enablePlugin(plugin);
	}

	MainIT() {
		// The answer reads the field on each call, so assigning time later changes the tick the
		// plug-in sees.
		when(world.getTime()).thenAnswer(invocation -> time);
	}

	/**
	 * Reads the chunk field at call time, so blocks made before chunk is reassigned stay in the
	 * old chunk; id and data are the legacy type id and data byte.
	 */
	Block block(int id, int data) {
		Block block = mock(Block.class);
		when(block.getChunk()).thenReturn(chunk);
		when(block.getWorld()).thenReturn(world);
		when(block.getTypeId()).thenReturn(id);
		when(block.getData()).thenReturn((byte) data);
		return block;
	}

	void fire(Block block, int events) {
		for (int i = 0; i < events; i++) {
			// Each event reports power going from 0 to 1.
			manager.callEvent(new BlockRedstoneEvent(block, 0, 1));
		}
	}

	@Test
	void overloadedChunkBurns() {
		assertTrue(plugin.isEnabled());
		Block wire = block(55, 0);
		// 2000 events stay at the limit; the 2001st sets the wire on fire with an explosion effect
		// and sound.
		fire(wire, 2000);
		verify(wire, never()).setType(any());
		fire(wire, 1);
		verify(wire).setType(Material.FIRE);
		verify(world).playEffect(any(), eq(Effect.EXPLOSION_HUGE), eq(1));
		verify(world).playSound(any(), eq(Sound.EXPLODE), eq(1f), eq(1f));

		chunk = mock(Chunk.class);
		// Type id 94 burns through a delayed task on the scheduler instead of at once, so the fire
		// appears only after the captured task runs.
		Block repeater = block(94, 0);
		fire(repeater, 2001);
		verify(repeater, never()).setType(any());
		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		verify(scheduler).scheduleSyncDelayedTask(eq(plugin), task.capture());
		task.getValue().run();
		verify(repeater).setType(Material.FIRE);
	}

	@Test
	void pistonsAddFiftyInCountedChunksOnly() {
		Block piston = block(33, 0);
		Block wire = block(55, 0);
		// This event makes the chunk counted; the 40 piston events then add 50 each, 2000 in all,
		// so the next wire event burns.
		fire(wire, 1);
		for (int i = 0; i < 20; i++) {
			manager.callEvent(new BlockPistonExtendEvent(piston, Collections.<Block>emptyList(), BlockFace.UP));
			manager.callEvent(new BlockPistonRetractEvent(piston, Collections.<Block>emptyList(), BlockFace.UP));
		}
		fire(wire, 1);
		verify(wire).setType(Material.FIRE);

		chunk = mock(Chunk.class);
		piston = block(33, 0);
		wire = block(55, 0);
		// No redstone came first in this fresh chunk, so these pistons add nothing and one wire
		// event stays far below the limit.
		for (int i = 0; i < 40; i++) {
			manager.callEvent(new BlockPistonExtendEvent(piston, Collections.<Block>emptyList(), BlockFace.UP));
		}
		fire(wire, 1);
		verify(wire, never()).setType(any());
	}

	@Test
	void burnDropsCountByFourHundred() {
		Block wire = block(55, 0);
		// The 2001st event burns and takes 400 off, leaving 1601; 399 more reach 2000 without
		// burning, and the next one, 2001, burns again.
		fire(wire, 2001 + 399);
		verify(wire, times(1)).setType(Material.FIRE);
		fire(wire, 1);
		verify(wire, times(2)).setType(Material.FIRE);
	}

	@Test
	void highWireAndUnlistedBlocksAddNothing() {
		Block wire = block(55, 0);
		fire(wire, 1);
		// Data 3 on a wire and type id 1 share the wire's chunk but add nothing, so the wire's own
		// 1 + 1999 = 2000 stays safe.
		fire(block(55, 3), 2000);
		fire(block(1, 0), 2000);
		fire(wire, 1999);
		verify(wire, never()).setType(any());
		fire(wire, 1);
		verify(wire).setType(Material.FIRE);
	}

	@Test
	void busyChunkGetsLongerWindowAndSlowOneLosesCount() {
		Block torch = block(76, 0);
		// Counts 1501 to 1600 each play the torch's warning; the stored time becomes 110.
		fire(torch, 1600);
		// 114 lies 4 ticks past the stored 110, yet the count goes on to 1601 and warns once more,
		// giving 101 sounds.
		time = 114;
		fire(torch, 1);
		verify(world, times(101)).playSound(any(), eq(Sound.LAVA), eq(1f), eq(2f));
		// 5 ticks after the stored 124: the count is dropped and starts again from 1.
		time = 129;
		// After the reset these two events count only 1 and 2, below 1501, so the sound count
		// stays at 101.
		fire(torch, 2);
		verify(world, times(101)).playSound(any(), eq(Sound.LAVA), eq(1f), eq(2f));
	}

	@Test
	void lowCountIsDroppedPastTwoHundredChunks() {
		Block piston = block(33, 0);
		Block torch = block(76, 0);
		fire(torch, 1);
		// 201 fresh chunks, each counted once, push the number of counted chunks past 200.
		Block[] others = new Block[201];
		for (int i = 0; i < others.length; i++) {
			chunk = mock(Chunk.class);
			others[i] = block(55, 0);
			fire(others[i], 1);
		}
		// The torch's chunk is dropped, so the pistons add nothing and no warning plays.
		fire(torch, 1);
		for (int i = 0; i < 10; i++) {
			manager.callEvent(new BlockPistonExtendEvent(piston, Collections.<Block>emptyList(), BlockFace.UP));
		}
		fire(torch, 1);
		verify(world, never()).playSound(any(), eq(Sound.LAVA), eq(1f), eq(0f));
		// Slow events drop the other chunks again, for the other tests.
		time = 110;
		for (Block other : others) {
			fire(other, 1);
		}
	}
}
