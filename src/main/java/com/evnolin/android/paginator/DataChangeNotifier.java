/*
 * Observer callback that Paginator invokes when a download starts and when it ends.
 */
package com.evnolin.android.paginator;

public interface DataChangeNotifier {
    public void onDataChanged();
}
