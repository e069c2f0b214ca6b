/*
 * Holds the name and value of a plain run variable.
 */
package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Sets a variable of the run.
 */
public class SetVariableCommand implements Command {

	public final String name;
	public final String value;

	/**
	 * A null name or value throws NullPointerException here.
	 */
	public SetVariableCommand(final String name, final String value) {
		this.name = Preconditions.checkNotNull(name, "name");
		this.value = Preconditions.checkNotNull(value, "value");
	}
}
