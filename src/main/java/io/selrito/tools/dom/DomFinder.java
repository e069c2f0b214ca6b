/*
 * Derives a Selenium By that matches exactly one element, working only through the Dom and
 * DomElement interfaces. inferBy returns By.id when the element has an id. Otherwise, for links
 * with an href and for buttons with text, it builds XPath candidates from broad to narrow and
 * returns the first one that findElements matches exactly once. Candidates are anchored under the
 * closest ancestor id found by findClosestId. They are narrowed by a table path that
 * extractThOrTdContext, extractTrContext and extractTableContext prepend to one shared
 * StringBuilder while walking up the tree. When no candidate is unique, or the element is neither
 * such a link nor such a button, it throws NotImplementedException listing the XPaths and counts
 * it tried.
 */
package io.selrito.tools.dom;

import io.selrito.tools.Locators;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

public abstract class DomFinder {
    /**
     * Analogous to {@link Locators#inferLocator(org.openqa.selenium.WebDriver, org.openqa.selenium.WebElement)}.
     */
    public static By inferBy(Dom dom, DomElement element) {
        // An id needs no further context; a blank or null id falls through to the XPath search.
        String id = element.getAttribute("id");
        if (!StringUtils.isBlank(id)) {
            return By.id(id);
        }
        String tagName = element.getTagName();
        String href = element.getAttribute("href");
        String text = element.getText();
        String closestId = findClosestId(dom, element);
        final String xpathPrefix = closestId != null ? "//*[@id = '" + closestId + "']" : "";
        if ("a".equals(tagName) && !StringUtils.isBlank(href)) {
            // The XPath @href test compares against the attribute text as written in the markup,
            // so the value is read through the Dom's script; href from getAttribute only gates
            // this branch and feeds the messages.
            String hrefFromJs = dom.getHrefFromJs(element);
            String xpath1 = xpathPrefix + "//a[@href = " + Locators.addQuotesForXPath(hrefFromJs) + "]";
            // Uniqueness rule: a candidate is returned only when it matches exactly one element;
            // zero or several matches move on to a narrower candidate.
            final int count1 = dom.findElements(By.xpath(xpath1)).size();
            if (count1 == 1) {
                return By.xpath(xpath1);
            }
            // StringUtils.normalizeSpace trims and collapses whitespace as XPath normalize-space()
            // does, so text 'Next  page ' is compared as 'Next page' on both sides.
            if (!StringUtils.isBlank(text)) {
                String xpath2 = xpathPrefix + "//a[@href = " + Locators.addQuotesForXPath(hrefFromJs) + " and normalize-space() = "
                        + Locators.addQuotesForXPath(StringUtils.normalizeSpace(text)) + "]";
                final int count2 = dom.findElements(By.xpath(xpath2)).size();
                if (count2 == 1) {
                    return By.xpath(xpath2);
                }
                // extractThOrTdContext leaves the builder empty when no th or td is reached below
                // an id ancestor, and then this branch gives up.
                StringBuilder sb = new StringBuilder();
                extractThOrTdContext(sb, dom, element);
                if (!sb.isEmpty()) {
                    // For example, context table/tbody/tr[2]/td[3]/ gives
                    // //table/tbody/tr[2]/td[3]/a[@href = ... and normalize-space() = ...].
                    String xpath3 = xpathPrefix + "//" + sb.toString() + "a[@href = " + Locators.addQuotesForXPath(hrefFromJs) + " and normalize-space() = "
                            + Locators.addQuotesForXPath(StringUtils.normalizeSpace(text)) + "]";
                    final int count3 = dom.findElements(By.xpath(xpath3)).size();
                    if (count3 == 1) {
                        return By.xpath(xpath3);
                    }

                    // Last resort: the link's 1-based position among same-tag siblings. For
                    // example, two earlier <a> siblings give a[3], which picks the third a child
                    // before the href and text tests filter it.
                    int aPos = dom.calcPreviousSiblingCount(element, tagName) + 1;
                    String xpath4 = xpathPrefix + "//" + sb.toString() + "a[" + aPos + "][@href = " + Locators.addQuotesForXPath(hrefFromJs) + " and normalize-space() = "
                            + Locators.addQuotesForXPath(StringUtils.normalizeSpace(text)) + "]";
                    final int count4 = dom.findElements(By.xpath(xpath4)).size();
                    if (count4 == 1) {
                        return By.xpath(xpath4);
                    }

                    // Each failure path reports every count and XPath tried so far, so the message
                    // shows which candidates matched zero or several elements.
                    throw new NotImplementedException("href: " + href + ", hrefFromJs: " + hrefFromJs + ", count1: " + count1 + ", xpath1: " + xpath1
                            + ", count2: " + count2 + ", xpath2: " + xpath2 + ", count3: " + count3 + ", xpath3: " + xpath3
                            + ", count4: " + count4 + ", xpath4: " + xpath4);
                }
                throw new NotImplementedException("href: " + href + ", hrefFromJs: " + hrefFromJs + ", count1: " + count1 + ", xpath1: " + xpath1
                        + ", count2: " + count2 + ", xpath2: " + xpath2);
            } else {
                // Without text, the table context is the only narrowing left, and there is no
                // positional fallback.
                StringBuilder sb = new StringBuilder();
                extractThOrTdContext(sb, dom, element);
                if (!sb.isEmpty()) {
                    String xpath2 = xpathPrefix + "//" + sb.toString() + "a[@href = " + Locators.addQuotesForXPath(hrefFromJs) + "]";
                    final int count2 = dom.findElements(By.xpath(xpath2)).size();
                    if (count2 == 1) {
                        return By.xpath(xpath2);
                    }
                    throw new NotImplementedException("href: " + href + ", hrefFromJs: " + hrefFromJs + ", count1: " + count1 + ", xpath1: " + xpath1
                            + ", count2: " + count2 + ", xpath2: " + xpath2);
                }
                throw new NotImplementedException("href: " + href + ", hrefFromJs: " + hrefFromJs + ", count1: " + count1 + ", xpath1: " + xpath1);
            }
        } else if ("button".equals(tagName) && !StringUtils.isBlank(text)) {
            // Buttons are located by their normalized text alone, then with the same table context
            // as links.
            String xpath1 = xpathPrefix + "//button[normalize-space() = " + Locators.addQuotesForXPath(StringUtils.normalizeSpace(text)) + "]";
            final int count1 = dom.findElements(By.xpath(xpath1)).size();
            if (count1 == 1) {
                return By.xpath(xpath1);
            }
            StringBuilder sb = new StringBuilder();
            extractThOrTdContext(sb, dom, element);
            if (!sb.isEmpty()) {
                String xpath2 = xpathPrefix + "//" + sb.toString() + "button[normalize-space() = " + Locators.addQuotesForXPath(StringUtils.normalizeSpace(text)) + "]";
                final int count2 = dom.findElements(By.xpath(xpath2)).size();
                if (count2 == 1) {
                    return By.xpath(xpath2);
                }
                throw new NotImplementedException("text: " + text + ", count1: " + count1 + ", xpath1: " + xpath1
                        + ", count2: " + count2 + ", xpath2: " + xpath2);
            }
            throw new NotImplementedException("text: " + text + ", count1: " + count1 + ", xpath1: " + xpath1);
        } else {
            // Elements other than links with a non-blank href and buttons with non-blank text are
            // rejected here.
            throw new NotImplementedException("element: " + element + ", href: " + href + ", text: " + element.getText());
        }
    }

    /**
     * Finds the closest parent for which an id has been defined.
     */
    @Nullable
    private static String findClosestId(Dom dom, DomElement element) {
        // Walks up one level per call. At each level it tests the id of the element passed in and
        // then continues with that element's parent. Once an element has no parent element, null
        // is returned without testing that element's id. On the first call the element is the one
        // inferBy already found without an id, so the id returned belongs to an ancestor.
        DomElement parent = dom.getParentElement(element);
        if (parent == null) {
            return null;
        }
        final String id = element.getAttribute("id");
        if (!StringUtils.isBlank(id)) {
            return id;
        }
        return findClosestId(dom, parent);
    }

    /**
     * Extracts th/td context and adds it to the given {@link StringBuilder}.
     */
    private static void extractThOrTdContext(StringBuilder sb, Dom dom, DomElement element) {
        // Walks up until it meets a th or td, an ancestor with an id, or the top of the tree; only
        // the cell case leaves text in the builder.
        final DomElement parent = dom.getParentElement(element);
        if (parent == null) {
            // No th/td was met: the "/" added below is dropped, so the builder stays empty.
            sb.setLength(0);
            return;
        }
        final String id = parent.getAttribute("id");
        // An ancestor with an id ends the search with no cell context, even if a cell lies further
        // up.
        if (!StringUtils.isBlank(id)) {
            sb.setLength(0);
            return;
        }
        final String tagName = parent.getTagName();
        // A cell's id is checked before its tag, so a td or th that has an id yields no context.
        if ("th".equals(tagName) || "td".equals(tagName)) {
            // XPath positions count same-name siblings from 1, so a td with two earlier td
            // siblings becomes td[3].
            final int previousSiblingCount = dom.calcPreviousSiblingCount(parent, tagName);
            // Steps are inserted at the front because the walk goes upward, so the cell lands
            // before any '/' added for elements between it and the target.
            sb.insert(0, tagName + "[" + (previousSiblingCount + 1) + "]/");
            extractTrContext(sb, dom, parent);
        } else {
            // A single "/" is added once when the first parent is not a cell; with a cell above, the
            // path then ends in "td[2]//", which matches the element at any depth below that cell.
            if (sb.isEmpty()) {
                sb.append("/");
            }
            extractThOrTdContext(sb, dom, parent);
        }
    }

    /**
     * Extracts tr context and adds it to the given {@link StringBuilder}.
     */
    private static void extractTrContext(StringBuilder sb, Dom dom, DomElement element) {
        // Expects the cell's parent to be a tr. If that parent has an id or does not exist, the
        // walk ends and leaves only the cell step, e.g. td[3]/.
        final DomElement parent = dom.getParentElement(element);
        if (parent == null) {
            return;
        }
        final String id = parent.getAttribute("id");
        if (!StringUtils.isBlank(id)) {
            return;
        }
        final String tagName = parent.getTagName();
        // Any other parent of a cell is reported together with the path built so far.
        if (!"tr".equals(tagName)) {
            throw new IllegalStateException("th/td parent should be tr, but was: " + tagName + " (" + sb + ")");
        }
        // The row is numbered among its tr siblings only, e.g. one earlier row gives tr[2].
        final int previousSiblingCount = dom.calcPreviousSiblingCount(parent, "tr");
        sb.insert(0, tagName + "[" + (previousSiblingCount + 1) + "]/");
        extractTableContext(sb, dom, parent);
    }

    /**
     * Extracts table context and adds it to the given {@link StringBuilder}.
     */
    private static void extractTableContext(StringBuilder sb, Dom dom, DomElement element) {
        // Prepends each ancestor's tag up to and including the nearest table, e.g. tbody and then
        // table, giving table/tbody/tr[2]/td[3]/. An id ancestor or the top of the tree stops the
        // walk earlier without clearing what was built.
        final DomElement parent = dom.getParentElement(element);
        if (parent == null) {
            return;
        }
        final String id = parent.getAttribute("id");
        if (!StringUtils.isBlank(id)) {
            return;
        }
        final String tagName = parent.getTagName();
        if ("table".equals(tagName)) {
            sb.insert(0, tagName + "/");
        } else {
            // Intermediate tags such as tbody carry no position, so any same-tag sibling can
            // match; the caller's count still enforces uniqueness.
            sb.insert(0, tagName + "/");
            extractTableContext(sb, dom, parent);
        }
    }
}
