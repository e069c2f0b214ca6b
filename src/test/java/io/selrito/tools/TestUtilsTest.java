/*
 * Checks how TestUtils reads test properties: a set value comes back as written, and a blank one
 * falls back to a given default or to null. A blank value without a default and an unprocessed
 * value both throw.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * TestUtils on src/test/resources/test.properties.
 */
public class TestUtilsTest {

	@Test
	public void readsASetValueOrTheDefaultOfABlankOne() throws IOException {
		assertEquals("/usr/bin/chromedriver", TestUtils.getTestProperty("chromedriver.path"));
		assertEquals("fallback", TestUtils.getTestProperty("blank.value", "fallback"));
		assertNull(TestUtils.getTestPropertyOrNull("blank.value"));
	}

	@Test
	public void refusesABlankValueWithoutDefaultAndAnUnprocessedOne() {
		// Each thrown message is checked only by its leading words.
		assertTrue(assertThrows(RuntimeException.class, () -> TestUtils.getTestProperty("blank.value")).getMessage()
				.startsWith("No value found"));
		assertTrue(assertThrows(RuntimeException.class, () -> TestUtils.getTestProperty("unprocessed.value"))
				.getMessage().startsWith("Value has not been processed"));
	}
}
