package io.selrito.lang;

/**
 * A named group of steps, run in order.
 */
public interface GroupStep extends Step {

	String getName();

	/**
	 * Run in array order; since elements are Steps, a group may hold other groups.
	 */
	Step[] getSteps();
}
