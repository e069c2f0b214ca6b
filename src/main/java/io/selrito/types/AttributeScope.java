package io.selrito.types;

/**
 * Where an attribute or tag applies: the whole run or one step.
 */
public enum AttributeScope {
	/**
	 * ExampleTest expects scenario-level tags and attributes to be logged with RUN.
	 */
	RUN, STEP
}
