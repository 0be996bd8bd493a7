/*
 * Drives one player's run: the manager's repeating task calls tick every server tick, and isAlive
 * decides from the player's height and the block just ahead whether the run goes on, has been won
 * or has ended. While the run goes on, tick pushes the player toward negative Z, centres them on
 * the block along X and turns where they look into side hops or a high jump. On a death or a win
 * the runner starts its own Timer, which calls dTick or wTick every tick to play a sound sequence
 * and then hands the player back to the manager through quit.
 */
package me.jalvito.runner;

import java.text.DecimalFormat;

import me.jalvito.localapis.ActionBarAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.Vector;

public class Runner implements Listener
{
	private RunnerManager r;
	private Player p;
	private String uuid;
	private float adjust = 0;
	private int startY;
	private int time,delay,coinz;
	/**
	 * speed is the Z velocity, so negative values carry the player toward negative Z; pitch is
	 * shared by the death and win sound sequences.
	 */
	private float pitch = 2,speed = -0.5F;
	private Timer dTimer = null,wTimer = null;
	
	private String re = ChatColor.RED + "";
	private String bo = ChatColor.BOLD + "";
	private String wh = ChatColor.WHITE + "";
	private String gr = ChatColor.GREEN + "";
	private String aq = ChatColor.AQUA + "";
	private DecimalFormat df = new DecimalFormat("###.00");
	
	private boolean dead = false;
	private boolean winner = false;
	
	private ActionBarAPI bar = new ActionBarAPI();
	
	public Runner(RunnerManager r,Player p)
	{
		this.r = r;
		this.p = p;
		uuid = p.getUniqueId().toString();
		startY = p.getLocation().getBlockY();
		Bukkit.getServer().getPluginManager().registerEvents(this, Main.getPlugin(Main.class));
	}
	
	/**
	 * Slime sounds play with pitch falling 0.1 per tick from 2 to 0.5; then delay counts ticks,
	 * the death sound plays on the first, and once delay passes 20 the timer stops and the player
	 * leaves the run.
	 */
	public void dTick()
	{
		if(pitch > 0.5F){ p.playSound(p.getLocation(), Sound.SLIME_ATTACK, 5, pitch); pitch -= 0.1; }
		else
		{
			delay++;
			if(delay == 1){ p.playSound(p.getLocation(), Sound.VILLAGER_DEATH, 5, pitch); }
			else if(delay > 20){ dTimer.stop(); dTimer = null; p.sendMessage(re + bo + "\nDEATH!"); p.sendMessage(getStuff()); r.quit(p); }
		}
	}
	
	/**
	 * pitch climbs 0.1 per tick from 0.5, and each time it reaches 2 it resets, delay drops by one
	 * and the player is bounced up; from delay 5, six of these wraps bounce the player, and on the
	 * seventh delay is -1, so the run ends.
	 */
	public void wTick()
	{
		p.playSound(p.getLocation(), Sound.NOTE_BASS_GUITAR, 2, pitch);
		pitch += 0.1;
		if(pitch >= 2){ if(delay < 0){ wTimer.stop(); wTimer = null; p.sendMessage(gr + bo + "\nWIN!"); p.sendMessage(getStuff()); r.quit(p); } pitch = 0.5F; delay--; p.setVelocity(new Vector(0,0.6,0)); }
	}
	
	/**
	 * isAlive is called exactly once per tick because it counts coins and can start the win
	 * sequence; once the player is a winner, tick does nothing more.
	 */
	public void tick()
	{
		if(isAlive())
		{
			if(!isWinner())
			{
				cycle();
				adjust();
				bar.sendActionBar(p, getStuff());
				
				// Looking straight ahead on the ground gives a forward push with centring;
				// otherwise looking left or right gives a sideways hop, and looking up while
				// facing toward negative Z gives a high jump at double speed.
				if(checkDirection())
				{
					if(p.isOnGround()){ p.setVelocity(new Vector(adjust,0,speed)); }
				}
				else
				{
					if(p.isOnGround())
					{
						Vector v = p.getLocation().getDirection();
						if(v.getX() <= -0.18){ p.setVelocity(new Vector(-0.31,0.5,speed)); }
						else if(v.getX() >= 0.18){ p.setVelocity(new Vector(0.31,0.5,speed)); }
						else if(v.getZ() < 0.06){ p.setVelocity(new Vector(0,0.7,speed*2)); }
					}
				}
			}
		}
		else
		{
			if(!isWinner())
			{
				// Setting dead keeps every later isAlive call false even if the block ahead
				// clears, and the null check makes sure only one death timer is started.
				dead = true;
				speed = 0;
				if(dTimer == null){ dTimer = new Timer(this,1); dTimer.start(1); }
			}
		}
		
	}
	
	private boolean checkDirection()
	{
		
			if(p.isOnGround())
			{
				Vector v = p.getLocation().getDirection();
				return ((v.getX() > -0.18) & (v.getX() < 0.18) & (v.getY() < 0.25));
			}
			return false;
	}
	
	/**
	 * blockOffSet is the fractional X inside the block (floor based, so x = -3.3 gives 0.7);
	 * outside 0.45 to 0.55 the player is nudged back by 0.05, for example 10.7 gives an offset of
	 * 0.7, so adjust becomes -0.05.
	 */
	private void adjust()
	{
		if(blockOffSet() > 0.55) { adjust = -0.05F; }
		else if(blockOffSet() < 0.45){ adjust = 0.05F; }
		else adjust = 0;
	}
	
	private double blockOffSet()
	{
		return p.getLocation().getX() - p.getLocation().getBlockX();
	}
	
	private boolean isAlive()
	{
		Location l = p.getLocation();
		// block directly ahead of the player (towards negative Z)
		Material m = p.getWorld().getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ() - 1).getType();

		// With startY 64 the run ends at block Y 63 or below, or at 75 or above.
		if(((l.getBlockY() <= (startY - 1)) | (l.getBlockY() > (startY + 10))))
		{
			return false;
		}
		
		// anything solid ahead kills, except the emerald finish block
		if((m != Material.AIR) & (m != Material.SIGN_POST) & (m != Material.SIGN))
		{
			if(m == Material.EMERALD_BLOCK)
			{
				// The emerald falls through to return true, and the null check starts the win
				// sequence only once.
				if(wTimer == null)
				{
					winner = true;
					p.playSound(p.getLocation(), Sound.LEVEL_UP, 2, 1);
					delay = 5;
					pitch = 0.5F;
					wTimer = new Timer(this,2);
					wTimer.start(1);
				}
				
			}
			else return false;
		}
		
		if(dead)return false;
		
		// A gold block underfoot adds one coin for each tick spent standing on it.
		if(l.getWorld().getBlockAt(new Location(l.getWorld(),l.getBlockX(),l.getBlockY()-1,l.getBlockZ())).getType() == Material.GOLD_BLOCK){ p.playSound(l, Sound.ORB_PICKUP, 2, 2); coinz++; }
		
		return true;
	}
	
	public boolean isWinner()
	{
		return winner;
	}
	
	public void cycle()
	{
		time++;
		speed -= 0.0001;
	}
	
	public String getStuff()
	{
		// time counts ticks, so 45 ticks show as 2.25; with the "###.00" pattern, values under a
		// second have no leading zero, so 10 ticks show as .50.
		return wh + bo + "Time: " + gr + bo  + df.format(time / 20.0) + " Sec " + re + bo + "-- " + wh + bo + "Coins: " + aq + bo + coinz;
	}
	
	public Player getPlayer()
	{
		return p;
	}
	
	public String UUID()
	{
		return uuid;
	}
	
}
