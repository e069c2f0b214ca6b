/*
 * Checks that Callables rejects an unknown name and a call made before any context is accepted.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import org.junit.jupiter.api.Test;

/**
 * Callables: the calls it refuses.
 */
public class CallablesTest {

	@Test
	public void refusesAnUnknownNameAndACallBeforeTheRun() {
		final Callables callables = new Callables(ImmutableMap.of("greet", context -> context.message("hello")));

		// The name is checked before the context, so this fails with IllegalArgumentException even
		// without a context.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> callables.call("wave")).getMessage()
				.contains("wave"));
		assertThrows(IllegalStateException.class, () -> callables.call("greet"));
	}
}
