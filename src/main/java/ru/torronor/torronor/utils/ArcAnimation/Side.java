/*
 * Names two directions, right and left, with fixed int codes 0 and 1.
 */
package ru.torronor.torronor.utils.ArcAnimation;

public enum Side
{
	RIGHT(0), LEFT(1);

	final int value;

	private Side(int value)
	{
		this.value = value;
	}
}
