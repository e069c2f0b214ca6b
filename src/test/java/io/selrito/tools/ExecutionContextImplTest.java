/*
 * Exercises ExecutionContextImpl without a browser: expanding references, masking, unmasking and
 * an unknown lane.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

/**
 * ExecutionContextImpl: variable references, masking and lanes.
 */
public class ExecutionContextImplTest {

	// No browser is needed for variables: a driver that answers nothing stands in the only lane.
	private final ExecutionContextImpl context = new ExecutionContextImpl(ImmutableMap.of("main",
			(WebDriver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebDriver.class },
					(proxy, method, args) -> null)),
			"main");

	@Test
	public void filtersReferencesPlainOrMasked() {
		context.setVariable("user", "bob");
		context.setMaskedVariable("password", "s3cret");
		// Covers a plain, a masked and an unset reference in one value; the unset one must come
		// back unchanged.
		final String value = "${user}:${password}@${unset}";

		// Only the masked reference makes this true; ${user} alone does not.
		assertTrue(context.usesMaskedVariables(value));
		assertFalse(context.usesMaskedVariables("${user}"));
		assertEquals("bob:***@${unset}", context.filterPlain(value));
		assertEquals("bob:s3cret@${unset}", context.filterMasked(value));

		// Setting the masked name again plainly must drop its mask, so the real value then shows
		// in filterPlain.
		context.setVariable("password", "open");
		assertFalse(context.usesMaskedVariables(value));
		assertEquals("bob:open@${unset}", context.filterPlain(value));
	}

	@Test
	public void refusesAnUnknownLane() {
		// Only main is registered, so switching to second throws.
		assertThrows(IllegalArgumentException.class, () -> context.switchToDriver("second"));
	}
}
