/*
 * Supplies thumbnail and full-size URI strings for an item, each resolved with a Context.
 */
package com.evnolin.android.paginator;

import android.content.Context;

public interface GalleryViewable {
	public String getThumbUri(Context c);
	public String getFullUri(Context c);
}
