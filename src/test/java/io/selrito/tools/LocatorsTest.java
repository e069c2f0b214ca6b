/*
 * Checks how Locators parses locator strings, turns a By back into a string, and quotes text for
 * XPath, all without a browser.
 */
package io.selrito.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;

/**
 * Locators.by, Locators.locator and Locators.addQuotesForXPath, without a browser.
 */
public class LocatorsTest {

	@Test
	public void byParsesEachSyntax() {
		// Each prefix and its long form must map to the same By; a leading # or // needs no
		// prefix.
		assertEquals(By.id("main"), Locators.by("#main"));
		assertEquals(By.id("main"), Locators.by("id:main"));
		assertEquals(By.xpath("//div[@title]"), Locators.by("//div[@title]"));
		assertEquals(By.xpath("//div"), Locators.by("xpath://div"));
		assertEquals(By.className("c"), Locators.by("class:c"));
		assertEquals(By.className("c"), Locators.by("className:c"));
		assertEquals(By.tagName("p"), Locators.by("tag:p"));
		assertEquals(By.tagName("p"), Locators.by("tagName:p"));
		assertEquals(By.cssSelector("div > p"), Locators.by("css:div > p"));
		assertEquals(By.cssSelector("div > p"), Locators.by("cssSelector:div > p"));
		assertEquals(By.name("q"), Locators.by("name:q"));
		assertEquals(By.linkText("Start"), Locators.by("link:Start"));
		assertEquals(By.linkText("Start"), Locators.by("linkText:Start"));
		assertEquals(By.partialLinkText("Sta"), Locators.by("partialLink:Sta"));
		assertEquals(By.partialLinkText("Sta"), Locators.by("partialLinkText:Sta"));
		// A tag followed by #id or [ becomes an XPath rooted at //.
		assertEquals(By.xpath("//div[@id = 'main']"), Locators.by("div#main"));
		assertEquals(By.xpath("//span[@title]"), Locators.by("span[@title]"));
		// A space makes #a .b something other than an id lookup, and a dot keeps #a.b whole as an
		// id inside XPath.
		assertFalse(Locators.by("#a .b") instanceof By.ById);
		assertEquals(By.xpath("//*[@id = 'a.b']"), Locators.by("#a.b"));
	}

	@Test
	public void byRewritesContainsWithOneArgument() {
		// A one-argument contains gets the context node . as its first argument; a two-argument
		// one is left unchanged.
		assertEquals(By.xpath("//div[contains(@class, 'x')]/span[contains(., 'hi')]"),
				Locators.by("//div[contains(@class, 'x')]/span[contains('hi')]"));
		assertEquals(By.xpath("//span[contains(text(), 'hi')]"), Locators.by("//span[contains(text(), 'hi')]"));
	}

	@Test
	public void locatorGivesBackAStringThatByParses() {
		for (final By by : new By[] { By.id("main"), By.xpath("//a[@href = 'x']"), By.className("c"), By.tagName("p"),
				By.cssSelector("div > p"), By.linkText("Second page"), By.name("q") }) {
			// Round trip: the string from locator must parse back to an equal By.
			assertEquals(by, Locators.by(Locators.locator(by)));
		}
		// by accepts partialLink, but locator refuses a partial link text By.
		assertThrows(NotImplementedException.class, () -> Locators.locator(By.partialLinkText("Sec")));
	}

	@Test
	public void addQuotesForXPathUsesAQuoteThatTheTextLacks() {
		// Single quotes by default, double quotes when the text has an apostrophe, and concat of
		// pieces when it has both.
		assertEquals("'plain'", Locators.addQuotesForXPath("plain"));
		assertEquals("\"it's\"", Locators.addQuotesForXPath("it's"));
		assertEquals("concat(\"it's \", '\"ok\"')", Locators.addQuotesForXPath("it's \"ok\""));
	}
}
