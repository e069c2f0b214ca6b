package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Switches the browser to the frame of this name or id.
 */
public class SwitchToFrameCommand implements Command {

	public final String frameName;

	public SwitchToFrameCommand(final String frameName) {
		// Only null is refused; the name or id is not resolved until the command runs.
		this.frameName = Preconditions.checkNotNull(frameName, "frameName");
	}
}
