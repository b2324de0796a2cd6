/*
 * Paginator calls this after page one with the total record count, and with a resource id when
 * that count is zero.
 */
package com.evnolin.android.paginator;

public interface OnTotalRecordsRetrievedListener {
    void onTotalRecordsRetrieved(int totalRecords);

    void onTotalRecordsEmpty(int drawable);
}
