package com.evnolin.android.paginator;

import java.util.Collection;

/**
 * An interface for a paginated response from
 * the server.
 * @param <T> - the type of response
 */
public interface Paginated<T> {
    public Collection<T> getResults();
    /**
     * The totals are read only from the first page's response; later pages supply only results.
     */
    public int getTotalRecords();
    public int getTotalPages();
    public int getResultsPerPage();
}
