package io.selrito.lang.command;

/**
 * Waits a number of seconds.
 */
public class SleepCommand implements Command {

	public final int seconds;

	/**
	 * Not range-checked: zero or a negative count is accepted here.
	 */
	public SleepCommand(final int seconds) {
		this.seconds = seconds;
	}
}
