package com.evnolin.android.paginator;

/**
 * An interface that allows a Paginator
 * to download new pages from the server.
 *
 * @param <E> - the type of record
 */
public interface PageTurner<E> {
    /**
     * pageNumber starts at 1. Runs on a background thread, and any thrown error counts as a server
     * failure.
     */
    public Paginated<E> downloadNextPage(int pageNumber) throws Exception;
}
