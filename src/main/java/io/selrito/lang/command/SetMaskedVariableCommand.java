/*
 * Holds the name and value of a variable whose value is hidden when logged.
 */
package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Sets a variable whose value is logged as ***.
 */
public class SetMaskedVariableCommand implements Command {

	public final String name;
	public final String value;

	/**
	 * Both are required, so a null fails here at once.
	 */
	public SetMaskedVariableCommand(final String name, final String value) {
		this.name = Preconditions.checkNotNull(name, "name");
		this.value = Preconditions.checkNotNull(value, "value");
	}
}
