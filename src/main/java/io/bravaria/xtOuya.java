/*
 * Empty final class with only a public no-argument constructor and no state.
 */
package io.bravaria;

public final class xtOuya
{
	public xtOuya()
	{
	}
}
