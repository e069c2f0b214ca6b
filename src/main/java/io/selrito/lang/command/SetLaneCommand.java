package io.selrito.lang.command;

import com.google.common.base.Preconditions;

/**
 * Switches the later commands to the browser of another lane.
 */
public class SetLaneCommand implements Command {

	public final String laneId;

	public SetLaneCommand(final String laneId) {
		// Only null is refused; whether the lane exists is checked when switching.
		this.laneId = Preconditions.checkNotNull(laneId, "laneId");
	}
}
