package io.selrito.lang;

/**
 * A step that switches the later commands to the browser of another lane.
 */
public interface SetLaneStep extends Step {

	/**
	 * The lane must be one the context has a driver for, or switching fails.
	 */
	String getLaneId();
}
