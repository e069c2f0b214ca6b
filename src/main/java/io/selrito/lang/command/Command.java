package io.selrito.lang.command;

/**
 * A marker type for one command of a step.
 */
public interface Command {

}
