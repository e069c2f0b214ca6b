package io.selrito.lang;

/**
 * A step that logs a status label.
 */
public interface StatusStep extends Step {

	/**
	 * The text logged when this step runs.
	 */
	String getLabel();
}
