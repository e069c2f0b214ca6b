/*
 * Reads values from the test.properties classpath resource. Each public getter goes through
 * getTestPropertyOrDefaultValue, which reloads the whole file on every call, treats blank values
 * as missing, and rejects values that still hold a '$' as not yet processed. The getters differ
 * only in what a missing value does: throw, return the given default, or return null.
 */
package io.selrito.tools;

import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class TestUtils {

	private static final String TEST_PROPERTIES_FILE_NAME = "test.properties";

	/**
	 * Get test properties from 'test.properties'.
	 */
	public static Properties getTestProperties() throws IOException {

		final Properties properties = new Properties();

		// Looked up through the current thread's context class loader; a null stream means the
		// resource is absent and becomes a FileNotFoundException.
		final InputStream is = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(TEST_PROPERTIES_FILE_NAME);
		if (is == null) {
			throw new FileNotFoundException("Resource not found: " + TEST_PROPERTIES_FILE_NAME);
		}

		// The finally block closes the stream even when load throws.
		try {
			properties.load(is);
		} finally {
			is.close();
		}

		return properties;
	}

	/**
	 * Get a value from the 'test.properties' file.
	 *
	 * @return The value associated with the given key.
	 */
	public static String getTestProperty(final String key) throws IOException {
		return getTestPropertyOrDefaultValue(key, null, false);
	}

	private static String getTestPropertyOrDefaultValue(final String key, @Nullable final String defaultValue,
			final boolean nullable) throws IOException {

		Preconditions.checkNotNull(key, "name");

		final Properties properties = getTestProperties();

		final String property = properties.getProperty(key);
		// Empty or whitespace-only values count as missing, just like an absent key.
		if (StringUtils.isBlank(property)) {

			// With nullable false and no default, a missing value prints a hint to stderr and
			// throws RuntimeException; otherwise the default is returned, which is null for the
			// nullable getter.
			if (!nullable && defaultValue == null) {
				System.err.println("No value found for property: \"" + key + "\"");
				System.err.println("Make sure the property is set in the \"" + TEST_PROPERTIES_FILE_NAME + "\" file.");
				throw new RuntimeException("No value found for property: \"" + key + "\"");
			}

			return defaultValue;
		}

		// Any '$' at all fails, so a property that really needs a dollar sign cannot be read.
		if (property.contains("$")) {

			System.err.println("Value has not been processed for property: \"" + key + "\": \"" + property + "\"");
			System.err.println("Make sure to run \"mvn process-test-resources\" to process the \""
					+ TEST_PROPERTIES_FILE_NAME + "\" file, prior to running the tests.");
			throw new RuntimeException(
					"Value has not been processed for property: \"" + key + "\": \"" + property + "\"");
		}

		return property;
	}

	/**
	 * Get a value from the 'test.properties' file.
	 *
	 * @return The value associated with key, or the defaultValue.
	 */
	public static String getTestProperty(final String key, final String defaultValue) throws IOException {

		Preconditions.checkNotNull(defaultValue, "defaultValue");
		return getTestPropertyOrDefaultValue(key, defaultValue, false);
	}

	/**
	 * Get a value from the 'test.properties' file.
	 *
	 * @return The value associated with key, or null.
	 */
	public static String getTestPropertyOrNull(final String key) throws IOException {
		return getTestPropertyOrDefaultValue(key, null, true);
	}
}
