/*
 * Loads one page of links into a shared browser and checks the locator that Locators.inferLocator
 * derives for chosen elements, and that it finds only that element.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Locators.inferLocator, through DomFinder and WebDom, on pages/links.html.
 */
public class InferLocatorTest {

	private static WebDriver driver;

	@BeforeAll
	public static void startBrowser() throws IOException {
		driver = ExampleTest.startChromium();
		driver.get(ExampleTest.page("links.html"));
	}

	@AfterAll
	public static void quitBrowser() {
		driver.quit();
	}

	@Test
	public void infersTheFirstCandidateThatIsUnique() {
		// The expected strings add detail only as needed: href alone, href plus text when the href
		// repeats, a table row and cell prefix, an ancestor id, or text alone for a button.
		assertInferred("xpath://a[@href = 'unique.html']", By.linkText("Unique"), 0);
		assertInferred("xpath://a[@href = 'same.html' and normalize-space() = 'Second']", By.linkText("Second"), 0);
		// Index 1 takes the second Edit link, whose locator needs the row and cell path.
		assertInferred("xpath://table/tbody/tr[2]/td[2]//a[@href = 'edit.html' and normalize-space() = 'Edit']",
				By.linkText("Edit"), 1);
		assertInferred("xpath://*[@id = 'menu']//a[@href = 'home.html']", By.linkText("Home"), 0);
		assertInferred("xpath://button[normalize-space() = 'Save']", By.tagName("button"), 0);
	}

	@Test
	public void refusesAnElementThatNoCandidateMakesUnique() {
		final WebElement twin = driver.findElements(By.linkText("Twin")).get(1);
		// Two links share the text Twin; the second must be refused with NotImplementedException.
		assertThrows(NotImplementedException.class, () -> Locators.inferLocator(driver, twin));
	}

	private static void assertInferred(final String expected, final By by, final int index) {
		final WebElement element = driver.findElements(by).get(index);
		final String locator = Locators.inferLocator(driver, element);
		assertEquals(expected, locator);
		// The inferred string, parsed back by Locators.by, must find exactly this one element.
		assertEquals(List.of(element), driver.findElements(Locators.by(locator)));
	}
}
