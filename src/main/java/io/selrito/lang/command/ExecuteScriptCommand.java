package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Runs JavaScript in the current page.
 */
public class ExecuteScriptCommand implements Command {

	public final String script;

	public ExecuteScriptCommand(final String script) {
		// Only null is refused; the script text is not parsed when built.
		this.script = Preconditions.checkNotNull(script, "script");
	}
}
