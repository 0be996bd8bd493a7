/*
 * Builds a plugin jar from the compiled classes, loads it once through a real plugin manager, then
 * enables and disables it around each test. Time only advances when a test calls ticks(), which
 * drives the shared real scheduler by hand. The game world is a map of block coordinates to
 * materials, and players are mocks whose locations follow a mutable Location the test edits
 * between ticks. The tests check the plugin's effects only through captured calls: velocities,
 * sounds, teleports, chat messages and action-bar packets.
 */
package me.jalvito.runner;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.logging.Logger;
import java.util.stream.*;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.*;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

// The plugin jar as the server loads it: Bukkit's plugin manager, command map and CraftBukkit's scheduler; mocks stand in for the game
class RunnerTest
{
	/**
	 * Deep-mock answers let unstubbed calls such as getConsoleSender() return usable mocks instead
	 * of null.
	 */
	static Server srv = mock(Server.class, RETURNS_MOCKS);
	static World w = mock(World.class);
	static CraftScheduler sch = new CraftScheduler();
	static SimpleCommandMap cmds;
	static SimplePluginManager pm;
	static Plugin pl;
	static Map<String, Material> blocks = new HashMap<>();
	static File lobby = new File("plugins/Runner/lobby.txt");
	/**
	 * Static so heartbeat numbers keep rising across tests, since the one scheduler outlives each
	 * test.
	 */
	static int tick;
	Location at;
	CraftPlayer p;
	/**
	 * Each player made by join() shares this connection, so bar() sees packets sent to any of
	 * them.
	 */
	PlayerConnection con = mock(PlayerConnection.class);

	@BeforeAll
	static void load() throws Exception
	{
		when(srv.getLogger()).thenReturn(Logger.getLogger("server"));
		when(srv.getScheduler()).thenReturn(sch);
		when(srv.getWorld("world")).thenReturn(w);
		when(w.getName()).thenReturn("world");
		when(w.getBlockAt(anyInt(), anyInt(), anyInt())).thenAnswer(i -> block(i.getArgument(0), i.getArgument(1), i.getArgument(2)));
		when(w.getBlockAt(any(Location.class))).thenAnswer(i -> { Location l = i.getArgument(0); return block(l.getBlockX(), l.getBlockY(), l.getBlockZ()); });
		Bukkit.setServer(srv);
		cmds = new SimpleCommandMap(srv);
		pm = new SimplePluginManager(srv, cmds);
		when(srv.getPluginManager()).thenReturn(pm);
		pm.registerInterface(JavaPluginLoader.class);
		File jar = new File("plugins/Runner.jar");
		jar.getParentFile().mkdirs();
		// Resolved against the working directory, so the build must run the tests from a folder
		// next to the compiled classes.
		Path cls = Paths.get("../classes");
		try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> s = Files.walk(cls))
		{
			for(Path f : s.filter(Files::isRegularFile).collect(Collectors.toList()))
			{
				// Jar entry names must use forward slashes, so Windows path separators are
				// swapped.
				out.putNextEntry(new JarEntry(cls.relativize(f).toString().replace('\\', '/')));
				Files.copy(f, out);
			}
		}
		pl = pm.loadPlugin(jar);
	}

	static Block block(int x, int y, int z)
	{
		// Keys are "x,y,z" block coordinates; any unset position is air.
		Material m = blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
		// Every call on the mock answers the material, which is what getType() reads.
		return mock(Block.class, i -> m);
	}

	@BeforeEach
	void enable()
	{
		blocks.clear();
		// The plugin saves the lobby to this file when disabled, so it is removed to start each
		// test with no lobby set.
		lobby.delete();
		pm.enablePlugin(pl);
		at = new Location(w, 0.5, 64, 0.5, 180, 0);
		p = join(at);
	}

	@AfterEach
	void disable()
	{
		pm.disablePlugin(pl);
	}

	CraftPlayer join(Location l)
	{
		CraftPlayer c = mock(CraftPlayer.class);
		EntityPlayer h = mock(EntityPlayer.class);
		h.playerConnection = con;
		when(c.getHandle()).thenReturn(h);
		when(c.getUniqueId()).thenReturn(UUID.randomUUID());
		// Answers a fresh copy each call, so edits to the test's Location show up on the next tick
		// while the plugin cannot change the original.
		when(c.getLocation()).thenAnswer(i -> l.clone());
		when(c.getWorld()).thenReturn(w);
		when(c.isOnGround()).thenReturn(true);
		return c;
	}

	void run(String s)
	{
		cmds.dispatch(p, "run " + s);
	}

	void ticks(int n)
	{
		// Each heartbeat is one server tick; the pre-increment keeps tick numbers strictly rising.
		for(int i = 0; i < n; i++){ sch.mainThreadHeartbeat(++tick); }
	}

	List<String> said()
	{
		ArgumentCaptor<String> c = ArgumentCaptor.forClass(String.class);
		// atLeast(0) returns an empty list when nothing was sent instead of failing.
		verify(p, atLeast(0)).sendMessage(c.capture());
		return c.getAllValues().stream().map(ChatColor::stripColor).collect(Collectors.toList());
	}

	String bar() throws Exception
	{
		ArgumentCaptor<PacketPlayOutChat> c = ArgumentCaptor.forClass(PacketPlayOutChat.class);
		verify(con, atLeastOnce()).sendPacket(c.capture());
		// Field a holds the text component and b the chat type.
		Field a = PacketPlayOutChat.class.getDeclaredField("a"), b = PacketPlayOutChat.class.getDeclaredField("b");
		a.setAccessible(true);
		b.setAccessible(true);
		assertEquals((byte)2, b.get(c.getValue()));
		// getValue() takes the most recent captured packet.
		return ChatColor.stripColor(((IChatBaseComponent)a.get(c.getValue())).getText());
	}

	// a run from the lobby into a block ahead
	void runInto(Material m, int n)
	{
		// Clearing invocations drops the "Lobby Set!" message so said() shows only the run's
		// output.
		run("setLobby");
		clearInvocations(p);
		// Yaw 180 faces negative z, so this block sits directly ahead of the lobby spot.
		blocks.put("0,64,-1", m);
		run("start");
		ticks(n);
	}

	@Test
	void enableReadsLobbyBack() throws Exception
	{
		pm.disablePlugin(pl);
		// The lobby file holds six lines: world name, x, y, z, yaw, pitch.
		Files.write(lobby.toPath(), Arrays.asList("world", "1.0", "2.0", "3.0", "4.0", "5.0"));
		pm.enablePlugin(pl);
		run("quit");
		verify(p).teleport(new Location(w, 1, 2, 3, 4, 5));
	}

	@Test
	void setLobby()
	{
		// The console sender produces no message to the player, so only one "Lobby Set!" is
		// expected below.
		cmds.dispatch(srv.getConsoleSender(), "run setLobby");
		run("setLobby");
		assertEquals(Arrays.asList("Lobby Set!"), said());
		run("quit");
		verify(p).teleport(at);
	}

	@Test
	void startNeedsLobbyAndAddsOneRunner()
	{
		run("start");
		ticks(1);
		assertEquals(Arrays.asList("ERROR: Lobby Not Set!"), said());
		verify(p, never()).setVelocity(any());
		run("setLobby");
		run("start");
		// A second start while already running must not add the player twice, so only one push is
		// seen.
		run("start");
		ticks(1);
		verify(p, times(1)).setVelocity(any());
	}

	@Test
	void runPushesFasterAndShowsTimeAndCoins() throws Exception
	{
		blocks.put("0,63,0", Material.GOLD_BLOCK);
		run("setLobby");
		run("start");
		ticks(1);
		// Forward push grows by 0.0001 each tick; two ticks show .10 sec and, standing on gold, 2
		// coins.
		verify(p).setVelocity(new Vector(0, 0, -0.5001));
		ticks(1);
		verify(p).setVelocity(new Vector(0, 0, -0.5002));
		verify(p, times(2)).playSound(any(), eq(Sound.ORB_PICKUP), eq(2f), eq(2f));
		assertEquals("Time: .10 Sec -- Coins: 2", bar());
	}

	@Test
	void steering()
	{
		run("setLobby");
		run("start");
		at.setYaw(90);
		ticks(1);
		// Looking sideways adds 0.31 toward that side plus a 0.5 upward push.
		verify(p).setVelocity(new Vector(-0.31, 0.5, -0.5001));
		at.setYaw(270);
		ticks(1);
		verify(p).setVelocity(new Vector(0.31, 0.5, -0.5002));
		at.setYaw(180);
		at.setPitch(-60);
		ticks(1);
		// Looking up at pitch -60 gives 0.7 upward and doubles the forward push.
		verify(p).setVelocity(new Vector(0, 0.7, -0.5003 * 2));
	}

	@Test
	void nudgeToLaneMiddle()
	{
		run("setLobby");
		run("start");
		at.setX(0.7);
		ticks(1);
		// From x 0.7 the runner is nudged by -0.05, and from 0.2 by +0.05, toward the lane middle
		// at 0.5.
		verify(p).setVelocity(new Vector(-0.05, 0, -0.5001));
		at.setX(0.2);
		ticks(1);
		verify(p).setVelocity(new Vector(0.05, 0, -0.5002));
	}

	@Test
	void deathPlaysOutAndSendsToLobby()
	{
		runInto(Material.STONE, 60);
		InOrder o = inOrder(p);
		o.verify(p).playSound(any(), eq(Sound.SLIME_ATTACK), eq(5f), eq(2f));
		o.verify(p).playSound(any(), eq(Sound.VILLAGER_DEATH), eq(5f), anyFloat());
		o.verify(p).teleport(at);
		assertEquals(Arrays.asList("\nDEATH!", "Time: .00 Sec -- Coins: 0"), said());
		// Stone directly ahead ends the run on the first tick, before any push.
		verify(p, never()).setVelocity(any());
	}

	@Test
	void deathRules()
	{
		run("setLobby");
		Location lo = at.clone(), hi = at.clone(), top = at.clone(), sign = at.clone().add(5, 0, 0);
		List<CraftPlayer> ps = Arrays.asList(join(lo), join(hi), join(top), join(sign));
		for(CraftPlayer c : ps){ cmds.dispatch(c, "run start"); }
		lo.setY(63.9);
		hi.setY(75);
		top.setY(74.9);
		blocks.put("5,64,-1", Material.SIGN_POST);
		ticks(1);
		verify(ps.get(0), never()).setVelocity(any());
		verify(ps.get(1), never()).setVelocity(any());
		verify(ps.get(2)).setVelocity(any());
		// Heights 63.9 and 75 end the run, but 74.9 and a sign post ahead do not.
		verify(ps.get(3)).setVelocity(any());
	}

	@Test
	void winPlaysJingleAndSendsToLobby()
	{
		runInto(Material.EMERALD_BLOCK, 150);
		InOrder o = inOrder(p);
		o.verify(p).playSound(any(), eq(Sound.LEVEL_UP), eq(2f), eq(1f));
		o.verify(p).playSound(any(), eq(Sound.NOTE_BASS_GUITAR), eq(2f), eq(0.5f));
		// The win ends with a straight upward hop of 0.6 before the teleport.
		o.verify(p).setVelocity(new Vector(0, 0.6, 0));
		o.verify(p).teleport(at);
		assertEquals(Arrays.asList("\nWIN!", "Time: .00 Sec -- Coins: 0"), said());
	}

	@Test
	void quitEndsTheRun()
	{
		run("quit");
		// With no lobby set, quit must not teleport anywhere.
		verify(p, never()).teleport((Location)null);
		run("setLobby");
		run("start");
		at.setZ(-20);
		run("quit");
		verify(p).teleport(new Location(w, 0.5, 64, 0.5, 180, 0));
		ticks(3);
		// After quitting, later ticks push the player no further.
		verify(p, never()).setVelocity(any());
	}

	@Test
	void fallDamageCancelled()
	{
		EntityDamageEvent fall = new EntityDamageEvent(p, DamageCause.FALL, 4.0), hit = new EntityDamageEvent(p, DamageCause.CONTACT, 4.0);
		pm.callEvent(fall);
		pm.callEvent(hit);
		assertTrue(fall.isCancelled());
		// Only fall damage is cancelled; contact damage passes through.
		assertFalse(hit.isCancelled());
	}

	@Test
	void disableWritesLobbyAndSendsRunnersBack() throws Exception
	{
		run("setLobby");
		run("start");
		at.setZ(-20);
		pm.disablePlugin(pl);
		// Disabling writes the lobby back in the same six-line form read on enable.
		assertEquals(Arrays.asList("world", "0.5", "64.0", "0.5", "180.0", "0.0"), Files.readAllLines(lobby.toPath()));
		verify(p).teleport(new Location(w, 0.5, 64, 0.5, 180, 0));
	}
}
