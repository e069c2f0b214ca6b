/*
 * Implements Dom on a live Selenium WebDriver. Element search delegates to driver.findElements,
 * while the parent lookup, the literal href and the sibling count run as JavaScript through the
 * driver cast to JavascriptExecutor. Every DomElement argument is cast to WebDomElement to reach
 * its webElement, and every element returned is wrapped in a new WebDomElement. Arguments must
 * therefore be WebDomElement instances, such as those this class returns.
 */
package io.selrito.tools.dom;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class WebDom implements Dom {
    private final WebDriver driver;

    public WebDom(WebDriver driver) {
        // The driver is required here, but whether it implements JavascriptExecutor is only
        // checked by the cast when a script-based method runs.
        this.driver = Preconditions.checkNotNull(driver, "driver");
    }

    // JavaScript

    @Override
    @Nullable
    public DomElement getParentElement(DomElement element) {
        Preconditions.checkNotNull(element, "element");
        JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
        // Returns parentElement, so at the top of the tree this yields null rather than the document.
        WebElement parent = (WebElement) jsExecutor.executeScript("return arguments[0].parentElement", ((WebDomElement) element).webElement);
        return parent == null ? null : new WebDomElement(parent);
    }

    @Override
    @Nullable
    public String getHrefFromJs(DomElement element) {
        Preconditions.checkNotNull(element, "element");
        JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;
        // attributes['href'].value is the attribute text as written, e.g. '../list?page=2', not a
        // resolved URL, which is what an XPath @href test compares against.
        final Object hrefFromJs = jsExecutor.executeScript("return arguments[0].attributes['href'].value", ((WebDomElement) element).webElement);
        return hrefFromJs == null ? null : hrefFromJs.toString();
    }

    // Element

    /**
     * Analogous to {@link WebDriver#findElements(By)}.
     */
    @Override
    public List<DomElement> findElements(By by) {
        Preconditions.checkNotNull(by, "by");
        return driver.findElements(by).stream().map(WebDomElement::new).collect(Collectors.toList());
    }

    // other

    /**
     * Counts the previous siblings of the given element that have the given tag name.
     */
    @Override
    public int calcPreviousSiblingCount(DomElement element, String tagName) {
        // The script walks previousSibling, which also visits text and comment nodes; their
        // tagName is undefined, so only element siblings whose upper-cased tag matches are
        // counted. For td, td, a text node, then the target td, with tag 'td', the result is 2.
        JavascriptExecutor jsExecutor = (JavascriptExecutor) driver;

        // @formatter:off
        final Object count = jsExecutor.executeScript("var count = 0;" +
                "for (var previousSibling = arguments[0].previousSibling;" +
                "        previousSibling !== null;" +
                "        previousSibling = previousSibling.previousSibling) {" +
                "    if (previousSibling.tagName === arguments[1]) {" +
                "        ++count;" +
                "    }" +
                "}" +
                "return count;", ((WebDomElement) element).webElement, tagName.toUpperCase(Locale.ENGLISH));
        // @formatter:on
        return ((Long) count).intValue();
    }
}
