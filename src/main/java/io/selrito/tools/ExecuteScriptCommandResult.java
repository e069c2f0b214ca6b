package io.selrito.tools;

import javax.annotation.Nullable;

/**
 * The value that a script run by RunnerContext.executeScript returned.
 */
public interface ExecuteScriptCommandResult extends CommandResult {

	/**
	 * Null when the script returned no value.
	 */
	@Nullable
	Object get();

	int asInt();

	String asString();
}
