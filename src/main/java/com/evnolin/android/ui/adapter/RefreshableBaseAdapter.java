package com.evnolin.android.ui.adapter;

import android.widget.BaseAdapter;

/**
 * @see {@link BaseAdapter}
 */
public abstract class RefreshableBaseAdapter extends BaseAdapter {

    /**
     * Refreshes the contained adapters.
     */
    public abstract void refresh();
}
