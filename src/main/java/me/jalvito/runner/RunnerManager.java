/*
 * Keeps the active runs and the lobby location. The constructor starts a repeating Timer that
 * ticks every runner each server tick; start adds a runner only when a lobby is set and the player
 * is not already running, and quit sends the player to the lobby and removes them. The lobby is
 * kept in plugins/Runner/lobby.txt as world name, x, y, z, yaw and pitch.
 */
package me.jalvito.runner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;

public class RunnerManager 
{
	/**
	 * Runners call quit only from their own death or win timers, so nothing is removed while tick
	 * is looping over this list.
	 */
	private ArrayList<Runner> runners = new ArrayList<Runner>();
	private Timer t = new Timer(this,0);
	private Location l;
	private String re = ChatColor.RED + "";
	private String bo = ChatColor.BOLD + "";
	private Random r = new Random();
	
	private ArrayList<Firework> fw = new ArrayList<Firework>();

	
	
	public RunnerManager()
	{
		t.start(1);
	}
	
	public void start(Player p)
	{
		if(l != null)
		{
			if(findRunner(p) == null){ runners.add(new Runner(this,p)); }

		}
		else p.sendMessage(re + bo + "ERROR: Lobby Not Set!");
	}
	
	
	public void quit(Player p)
	{
		if(l != null){ p.teleport(l); }
		// If the player has no runner, findRunner returns null and nothing is removed.
		runners.remove(findRunner(p));
	}
	
	public void tick()
	{
		for(Runner r: runners)
		{
			r.tick();
		}
	}

	public Runner findRunner(Player p)
	{
		for(Runner r : runners)
		{
			// Players are matched by their UUID string.
			if(p.getUniqueId().toString().equalsIgnoreCase(r.UUID()))
			{
				return r;
			}
		}
		
		return null;
	}
	
	public void setLobby(Location l)
	{
		this.l = l;
	}
	
	public void startup()
	{
		try(Scanner in = new Scanner(new FileReader("plugins/Runner/lobby.txt")))
		{
			while(in.hasNext())
			{
				// Each group of six tokens replaces l, so the last full group wins; a missing or
				// malformed file is ignored and leaves l as it was.
				l = new Location(Bukkit.getWorld(in.next()), in.nextDouble(),in.nextDouble(),in.nextDouble(),in.nextFloat(),in.nextFloat());
			}
		}catch(Exception e){}
	}
	
	public void shutdown()
	{
		File f = new File("plugins/Runner");
		f.mkdir();
		
		try
		{
			// When no lobby is set, this line throws before the delete, so the old file stays;
			// otherwise the file is recreated so that it holds exactly one location.
			String w = l.getWorld().getName();
			File file = new File("plugins/Runner/lobby.txt");
			file.delete();
			file.createNewFile();
			
			FileWriter fw = new FileWriter(file.getAbsoluteFile(),true);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(w + "\n");
			bw.write(l.getX() + "\n");
			bw.write(l.getY() + "\n");
			bw.write(l.getZ() + "\n");
			bw.write(l.getYaw() + "\n");
			bw.write(l.getPitch() + "\n");
			bw.close();
		}
		catch(Exception e){}
		
		for(Runner r : runners)
		{
			r.getPlayer().teleport(l);
		}
		
		runners.clear();
	}
}
