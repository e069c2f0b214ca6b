/*
 * Declares the DOM queries that DomFinder's locator inference needs: parent lookup, literal href,
 * element search and same-tag sibling counting.
 */
package io.selrito.tools.dom;

import java.util.List;

import javax.annotation.Nullable;

import org.openqa.selenium.By;

public interface Dom {
    @Nullable
    DomElement getParentElement(DomElement element);

    @Nullable
    String getHrefFromJs(DomElement element);

    List<DomElement> findElements(By by);

    int calcPreviousSiblingCount(DomElement element, String tagName);
}
