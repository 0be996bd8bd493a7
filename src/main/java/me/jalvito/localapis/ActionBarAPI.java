/*
 * Sends a string to a Bukkit player's action bar by writing a type 2 chat packet straight to the
 * CraftBukkit player's connection.
 */
package me.jalvito.localapis;

import net.minecraft.server.v1_8_R3.ChatComponentText;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class ActionBarAPI
{
	// chat type 2 is the line above the hotbar
	public void sendActionBar(Player p, String s)
	{
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(new PacketPlayOutChat(new ChatComponentText(s), (byte)2));
	}
}
