package com.fentanix.deployment.rcp.dialog;

import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.collection.PageMark;

/**
 * Wraps a page iterator so that hasNext() can look ahead one page
 * without losing that page, and reset() can return to a saved page mark.
 *
 */
class PageIteratorEnh
{
    // Generic page iterator used to iterate through
    // the search results.
    //
    PageIterator itPage;

    // Indicates that the next page has already been
    // loaded by hasNext().
    boolean alreadyAdvancedToNextPage = false;

    // Whether the page loaded by hasNext() exists.
    boolean hasMoreItems = true;

    PageIteratorEnh(PageIterator itPage)
    {
        this.itPage = itPage;
    }

    /**
     * The first call fetches the next page from the wrapped iterator, and that page stays current.
     * Later calls return the same result until nextPage or reset clears the flag.
     */
    public boolean hasNext()
    {
        // If the page iterator has not advanced to the next page,
        // determine if the next page exists and set the variable
        // for a subsequent call.
        if (!alreadyAdvancedToNextPage)
        {
            hasMoreItems = itPage.nextPage();
            alreadyAdvancedToNextPage = true;
        }

        return hasMoreItems;
    }

    /**
     * After hasNext this only consumes the page already fetched, so no page is skipped, and
     * returns whether that page exists.
     */
    public boolean nextPage()
    {
        boolean retVal = hasMoreItems;

        // If the page iterator has not advanced to the next page,
        // advance to the next page.
        if (!alreadyAdvancedToNextPage)
        {
            retVal = itPage.nextPage();
        }

        // Reset the variable and return the result.
        alreadyAdvancedToNextPage = false;
        return retVal;
    }

    public Object[] getCurrentPage()
    {
        return itPage.getCurrentPage();
    }

    public PageMark getPageMark()
    {
        return itPage.getPageMark();
    }

    public void reset(PageMark pageMark)
    {
        itPage.reset(pageMark);
        // Cleared so the next hasNext fetches from the restored position.
        alreadyAdvancedToNextPage = false;
    }
}
