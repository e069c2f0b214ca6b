package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Types a value into the element at a locator; a value of \n presses Enter.
 */
public class SendKeysCommand implements Command {

	public final String locator;
	public final String value;

	/**
	 * A value of \n presses Enter instead of typing; both arguments must be non-null.
	 */
	public SendKeysCommand(final String locator, final String value) {
		this.locator = Preconditions.checkNotNull(locator, "locator");
		this.value = Preconditions.checkNotNull(value, "value");
	}
}
