/*
 * Marker type with no members, returned by RunnerContext.status.
 */
package io.selrito.tools;

public interface StepResult {

}
