package io.selrito.lang;

/**
 * A marker type for one step of a scenario.
 */
public interface Step {

}
