/*
 * Throttles redstone activity per chunk by keeping a running count and a stored world time for
 * each chunk. Each redstone change updates the count only while it falls within a short window
 * after the stored time; otherwise the chunk's entry is dropped. Higher counts push the stored
 * time ahead and play lava effects, and counts above 2000 turn the block into fire with an
 * explosion effect. Piston moves add to chunks that are already tracked.
 */
package me.talvono.rp;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

	// Per-chunk redstone activity counter and the world time it was last updated
	Map<Chunk, Integer> counts = new HashMap<>();
	Map<Chunk, Integer> ticks = new HashMap<>();
	// Block ids of redstone torches, repeaters and comparators
	int[] ids = new int[] { 75, 76, 93, 94, 149, 150 };

	public void onEnable() {
		// The plugin registers itself as the listener for its own handlers.
		getServer().getPluginManager().registerEvents(this, this);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockRedstoneChange(BlockRedstoneEvent event) {
		final Block block = event.getBlock();
		Chunk chunk = block.getChunk();
		final World world = block.getWorld();
		int worldTime = (int) world.getTime();
		if (!ticks.containsKey(chunk)) {
			// The first event in a chunk starts the count at 1 whatever the block type.
			redstonePut(chunk, 1, worldTime);
		} else {
			int count = counts.get(chunk);
			if (ticks.get(chunk) < 12) {
				// For example, a stored time of 11 and a current time of 0 gives 1 > 0, so the
				// chunk is dropped.
				if (ticks.get(chunk) - 10 > worldTime) {
					redstoneRemove(chunk);
					return;
				}
			}
			// With a stored time of 100, events up to time 104 are counted, and an event at 105
			// removes the chunk below.
			if (ticks.get(chunk) + 5 > worldTime) {
				int bid = block.getTypeId();
				byte bdata = block.getData();
				// 55 is redstone wire
				if (bid != 55) {
					for (int id : ids) {
						if (bid == id) {
							count = count + 1;
						}
					}
				} else if (bdata <= 2) {
					count = count + 1;
				}
				final Location loc = block.getLocation();
				if (count > 2000) {
					if (bid != 55) {
						for (int id : ids) {
							if (bid == id) {
								// The change for torches, repeaters and comparators runs in a
								// scheduled task on the main thread, while wire is changed at
								// once.
								getServer().getScheduler().scheduleSyncDelayedTask(this,
										new Runnable() {
											@Override
											public void run() {
												block.setType(Material.FIRE);
												world.playEffect(loc, Effect.EXPLOSION_HUGE, 1);
												world.playSound(loc, Sound.EXPLODE, 1, 1);
											}
										});
								break;
							}
						}
					} else {
						block.setType(Material.FIRE);
						world.playEffect(loc, Effect.EXPLOSION_HUGE, 1);
						world.playSound(loc, Sound.EXPLODE, 1, 1);
					}
					// For example, 2001 drops to 1601, which leaves the chunk in the over-1500
					// band.
					count = count - 400;
				} else if (count > 1500) {
					// The stored time is pushed ahead, which widens the 5-tick window. For
					// example, at count=1600 an event at time 100 stores 110, and later events
					// up to time 114 still count.
					worldTime = worldTime + 10;
					if (bid == 76 || bid == 149) {
						world.playSound(loc, Sound.LAVA, 1, 2);
					}
					if (bid == 93 || bid == 76 || bid == 149 || (bid == 55 && bdata == 1)) {
						world.playEffect(loc, Effect.LAVA_POP, 1);
					}
				} else if (count > 1000) {
					worldTime = worldTime + 6;
					if (bid == 76 || bid == 149) {
						world.playEffect(loc, Effect.LAVA_POP, 1);
						world.playSound(loc, Sound.LAVA, 1, 1);
					}
				} else if (count > 500 && count <= 1000) {
					worldTime = worldTime + 4;
					if (bid == 76 || bid == 149) {
						world.playSound(loc, Sound.LAVA, 1, 0);
					}
				} else if (ticks.size() > 200) {
					redstoneRemove(chunk);
					return;
				}
				redstonePut(chunk, count, worldTime);
			} else {
				redstoneRemove(chunk);
			}
		}
	}

	/**
	 * Both maps must always hold the same keys, because the handler checks ticks but then unboxes
	 * counts.get.
	 */
	private void redstonePut(Chunk chunk, int count, int worldTime) {
		counts.put(chunk, count);
		ticks.put(chunk, worldTime);
	}

	private void redstoneRemove(Chunk chunk) {
		counts.remove(chunk);
		ticks.remove(chunk);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockPistonExtend(BlockPistonExtendEvent event) {
		Chunk chunk = event.getBlock().getChunk();
		// Only chunks already in both maps are raised, so counts never gains a key that ticks
		// lacks.
		if (counts.containsKey(chunk)) {
			counts.put(chunk, counts.get(chunk) + 50);
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBlockPistonRetract(BlockPistonRetractEvent event) {
		Chunk chunk = event.getBlock().getChunk();
		if (counts.containsKey(chunk)) {
			counts.put(chunk, counts.get(chunk) + 50);
		}
	}

}
