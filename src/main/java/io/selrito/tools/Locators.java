package io.selrito.tools;

import com.google.common.base.Preconditions;

import io.selrito.tools.dom.DomFinder;
import io.selrito.tools.dom.WebDom;
import io.selrito.tools.dom.WebDomElement;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public abstract class Locators {

	/**
	 * Attempt to parse a locator string into a Selenium Locator object.
	 *
	 * This method parses a custom syntax for creating a locator. In order to
	 * create a Selenium Locator object using a Selenium CSS selector or XPath,
	 * use the custom syntax defined below.
	 *
	 * Custom syntax:
	 *
	 * 1: id 2: xpath 3: className 4: tagName 5: cssSelector 6: name 7: linkText
	 * 8: partialLinkText
	 *
	 * <h3>Examples:</h3>
	 *
	 * <h4>By.id</h4>
	 *
	 * <pre>
	 * id:only
	 * or
	 * #only
	 * </pre>
	 *
	 * <h4>By.xpath</h4>
	 *
	 * <pre>
	 * xpath: //div[id]/span[not(text()) or text() = '']/img or //div[img[@id = 'eff']//div[@id = 'hello']
	 * or
	 * //div[img[@id = 'eff']//div[@id = 'hello']
	 * </pre>
	 *
	 * <h4>By.className</h4>
	 *
	 * <pre>
	 * className: list_item
	 * 			or
	 * class: list_item
	 * </pre>
	 *
	 * <h4>By.tagName</h4>
	 *
	 * <pre>
	 * tagName: div
	 * 		or
	 * tag: div
	 * </pre>
	 *
	 * <h4>By.cssSelector</h4>
	 *
	 * <pre>
	 * cssSelector: div#attr span
	 * 	or
	 * css: div#attr span
	 * </pre>
	 *
	 * <h4>By.name</h4>
	 *
	 * <pre>
	 * name: branch Name
	 * </pre>
	 *
	 * <h4>By.linkText</h4>
	 *
	 * <pre>
	 * linkText: PO Boxes
	 * 		or
	 * link: PO Boxes
	 * </pre>
	 *
	 * <h4>By.partialLinkText</h4>
	 *
	 * <pre>
	 * partialLinkText: Forward A Mail En
	 *           or
	 * partialLink: Forward A Mail En
	 * </pre>
	 *
	 * @param locator
	 *            A string matching the above format
	 */
	public static By by(String locator) {
		Preconditions.checkNotNull(locator, "locator");

		// Only a bare "#id" with no space or dot becomes By.id; "#a .b" or "#a.b" falls through
		// and is treated as a CSS-like path further down.
		if (locator.startsWith("#") && !locator.contains(" ") && !locator.contains(".")) {
			return By.id(locator.substring(1));
		}

		// An absolute XPath still goes through parseContains, so "contains(text)" is rewritten to
		// "contains(., text)".
		if (locator.startsWith("//")) {
			return By.xpath(parseContains(locator));
		}

		if (locator.startsWith("id:")) {
			// Everything after the first colon is kept as is, including a leading space, so "id:
			// x" yields the id " x".
			return By.id(StringUtils.substringAfter(locator, ":"));
		}

		// The longer prefix is tested first only for readability; both share the text after the
		// first colon.
		if (locator.startsWith("tagName:") || locator.startsWith("tag:")) {
			return By.tagName(StringUtils.substringAfter(locator, ":"));
		}
		if (locator.startsWith("cssSelector:") || locator.startsWith("css:")) {
			return By.cssSelector(StringUtils.substringAfter(locator, ":"));
		}
		if (locator.startsWith("name:")) {
			return By.name(StringUtils.substringAfter(locator, ":"));
		}
		if (locator.startsWith("linkText:") || locator.startsWith("link:")) {
			return By.linkText(StringUtils.substringAfter(locator, ":"));
		}
		if (locator.startsWith("partialLinkText:") || locator.startsWith("partialLink:")) {
			return By.partialLinkText(StringUtils.substringAfter(locator, ":"));
		}
		if (locator.startsWith("className:") || locator.startsWith("class:")) {
			return By.className(StringUtils.substringAfter(locator, ":"));
		}
		if (locator.startsWith("xpath:")) {
			return By.xpath(StringUtils.substringAfter(locator, ":"));
		}

		// A "#" inside an XPath literal such as "= '#x'" is not read as a tag/id split. For
		// example "div#main" becomes //div[@id = 'main'], and "#a.b" becomes //*[@id = 'a.b'].
		if (locator.contains("#") && !locator.contains("= '#")) {

			final String tagName = StringUtils.defaultIfEmpty(StringUtils.substringBefore(locator, "#"), "*");
			final String id = StringUtils.substringAfter(locator, "#");

			return By.xpath("//" + tagName + "[@id = '" + id + "']");
		}

		// Any other string is taken as a relative XPath and prefixed with "//", so
		// "span[contains(hi)]" becomes //span[contains(., hi)].
		return By.xpath("//" + parseContains(locator));
	}

	/**
	 * Rewrites each single-argument "contains(x)" to "contains(., x)" and copies calls that
	 * already have a comma unchanged. A "contains(" with no closing ")" after it makes charAt
	 * run past the end and throw.
	 */
	private static String parseContains(final String locator) {

		final StringBuilder sb = new StringBuilder();

		int offset = 0;
		while (true) {

			final int index = locator.indexOf("contains(", offset);
			if (index == -1) {
				break;
			}

			sb.append(locator.substring(offset, index));
			// The call ends at its own ")", so the brackets of an inner call such as text() are skipped.
			int end = index + 9;
			for (int depth = 0; depth > 0 || locator.charAt(end) != ')'; ++end) {
				depth += locator.charAt(end) == '(' ? 1 : locator.charAt(end) == ')' ? -1 : 0;
			}

			final String substring = locator.substring(index, end);
			if (substring.contains(",")) {
				sb.append(substring);
			} else {
				// Adding 9 skips the length of "contains(", so "contains(a)" is built as
				// "contains(." plus ", a", with the ")" copied on the next pass.
				sb.append(locator.substring(index, index + 9) + ".");
				sb.append(", " + locator.substring(index + 9, end));
			}

			// The next search starts at the ")", so that character is copied with the following
			// text.
			offset = end;
		}

		sb.append(locator.substring(offset));

		return sb.toString();
	}

	/**
	 * Get a custom locator string from a Selenium By instance.
	 */
	public static String locator(final By by) {

		Preconditions.checkNotNull(by, "by");

		if (by instanceof By.ById) {
			return "#" + StringUtils.substringAfter(by.toString(), " ");
		}
		if (by instanceof By.ByXPath) {
			return "xpath:" + StringUtils.substringAfter(by.toString(), " ");
		}
		if (by instanceof By.ByClassName) {
			return "class:" + StringUtils.substringAfter(by.toString(), " ");
		}
		if (by instanceof By.ByTagName) {
			return "tag:" + StringUtils.substringAfter(by.toString(), " ");
		}
		if (by instanceof By.ByCssSelector) {
			return "css:" + StringUtils.substringAfter(by.toString(), " ");
		}
		if (by instanceof By.ByLinkText) {
			return "link:" + StringUtils.substringAfter(by.toString(), " ");
		}
		if (by instanceof By.ByName) {
			return "name:" + StringUtils.substringAfter(by.toString(), " ");
		}

		throw new NotImplementedException("by: " + by);
	}

	/**
	 * Infer a locator from a Web Element.
	 *
	 * @return A locator string for the given Web Element.
	 */
	public static String inferLocator(final WebDriver driver, final WebElement element) {

		Preconditions.checkNotNull(driver, "driver");
		Preconditions.checkNotNull(element, "element");

		final WebDom dom = new WebDom(driver);
		final WebDomElement domElement = new WebDomElement(element);

		By by = DomFinder.inferBy(dom, domElement);
		List<WebElement> elements = driver.findElements(by);
		if (elements.size() != 1) {
			throw new IllegalStateException("No non-ambiguous locator was found for element: " + by);
		}

		return locator(by);
	}

	/**
	 * Format a String for an XPath expression.
	 *
	 * @param s
	 *            The String to be wrapped.
	 * @return An escaped String suitable for embedding in an XPath expression.
	 */
	public static String addQuotesForXPath(final String s) {

		Preconditions.checkNotNull(s, "s");

		StringBuilder sb = new StringBuilder();
		int offset = 0;
		while (true) {

			int i = s.indexOf('\'', offset);
			int j = s.indexOf('"', offset);
			// With no single quote left, the rest can go inside single quotes. Offset 0 means no
			// concat has been started yet.
			if (i == -1) {
				if (offset == 0) {
					return '\'' + s + '\'';
				}
				return sb.append(", '" + s.substring(offset) + "')").toString();
			} else if (j == -1) {
				if (offset == 0) {
					return '"' + s + '"';
				}
				return sb.append(", \"" + s.substring(offset) + "\")").toString();
			}

			int k;
			// The piece runs up to the later of the two quote characters and is wrapped in the
			// other kind of quote, so it contains only one kind.
			if (i < j) {
				k = j;
				String substring = s.substring(offset, k);
				sb.append(sb.isEmpty() ? "concat(" : ", ");
				sb.append("\"" + substring + "\"");
			} else {
				k = i;
				String substring = s.substring(offset, k);
				sb.append(sb.isEmpty() ? "concat(" : ", ");
				sb.append("'" + substring + "'");
			}

			offset = k;
		}
	}
}
