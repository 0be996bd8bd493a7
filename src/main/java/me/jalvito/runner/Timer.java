/*
 * Wraps a synchronous Bukkit repeating task whose mode chooses the callback: the manager's tick, a
 * runner's death sequence or a runner's win sequence. start uses the same value for the delay and
 * the period in ticks and saves the task id, which stop uses to cancel it.
 */
package me.jalvito.runner;

import org.bukkit.Bukkit;

public class Timer
{
	RunnerManager r;
	Runner ru;
	int id;
	int mode;
	
	// mode 0: manager tick, 1: death sequence, 2: win sequence
	Runnable timer = new Runnable()
	{
		public void run()
		{
			try
			{
				switch(mode)
				{
				case 0:  r.tick(); break;
				case 1:  ru.dTick(); break;
				case 2:  ru.wTick(); break;
				}
			}
			catch(Exception e){}
		}
	};
	
	Timer(RunnerManager r,int mode)
	{
		this.r = r;
		this.mode = mode;
	}
	
	/**
	 * This constructor leaves r null, so it is only used with mode 1 or 2.
	 */
	Timer(Runner ru,int mode)
	{
		this.ru = ru;
		this.mode = mode;
	}
	
	public void start(int delay)
	{
		id = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.getPlugin(Main.class),  timer,  delay , delay);
	}
	
	public void stop()
	{
		Bukkit.getScheduler().cancelTask(id);
	}
}
