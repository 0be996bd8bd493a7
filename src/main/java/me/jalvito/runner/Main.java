/*
 * Stops fall damage for players, builds the run manager when the plugin is enabled and saves its
 * lobby when it is disabled, and routes the /run subcommands start, quit and setLobby to that
 * manager.
 */
package me.jalvito.runner;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{
	private RunnerManager manager;
	private String gr = ChatColor.GREEN + "";
	private String bo = ChatColor.BOLD + "";
	
	@EventHandler
	public void fall(EntityDamageEvent e)
	{
		if(e.getEntity() instanceof Player)
		{
			// This applies to every player on the server, whether or not they are in a run.
			if(e.getCause() == DamageCause.FALL){ e.setCancelled(true); }
		}
	}
	
	public void onEnable()
	{
		
		manager = new RunnerManager();
		manager.startup();
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
	}
	
	public void onDisable()
	{
		manager.shutdown();
	}

	public boolean onCommand(CommandSender se, Command c, String lbl, String[] args)
	{
		// Only players who give at least one argument are handled, and an unknown subcommand does
		// nothing; returning true means Bukkit never prints the command's usage text.
		if(lbl.equalsIgnoreCase("Run") && args.length > 0 && se instanceof Player)
		{
			Player p = (Player)se;
			if(args[0].equalsIgnoreCase("start")){ manager.start(p); }
			if(args[0].equalsIgnoreCase("quit")){ manager.quit(p); }
			if(args[0].equalsIgnoreCase("setLobby")){ manager.setLobby(p.getLocation()); p.sendMessage(gr + bo + "Lobby Set!"); }
			
		}
		return true;
	}

}
