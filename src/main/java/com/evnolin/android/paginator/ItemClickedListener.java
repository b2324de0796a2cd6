/*
 * Generic callback that receives one item of type T when that item is clicked.
 */
package com.evnolin.android.paginator;

public interface ItemClickedListener<T> {
	public void onItemClicked(T item);
}
