package io.selrito.tools;

/**
 * A marker type with no methods, returned by the RunnerContext commands.
 */
public interface CommandResult {

}
