// Stand-in for RuneLite's Config: the base of config interfaces.
package net.runelite.client.config;

public interface Config
{
}
