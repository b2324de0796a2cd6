package com.evnolin.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LandingGridAdapter extends BaseAdapter {

    static final int[] GRID_ICONS = new int[] {
        R.drawable.icon_spots,
        R.drawable.icon_sessions,
        R.drawable.icon_hookups,
        R.drawable.icon_profile,
        R.drawable.icon_friends,
        R.drawable.icon_brands,
    };
    static final int[] GRID_NAMES = new int[] {
        R.string.landing_name_spots,
        R.string.landing_name_sessions,
        R.string.landing_name_sponsorship,
        R.string.landing_name_profile,
        R.string.landing_name_friends,
        R.string.landing_name_brands,
    };

    private final LayoutInflater inflater;

    public LandingGridAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return GRID_ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        return GRID_ICONS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View icon;
        if(convertView == null)
            icon = inflater.inflate(R.layout.listitem_landing, null);
        else
            icon = convertView;

        ((ImageView) icon.findViewById(R.id.icon)).setImageResource(GRID_ICONS[position]);
        ((TextView) icon.findViewById(R.id.name)).setText(GRID_NAMES[position]);

        return icon;
    }
}
