/*
 * On creation, reads the member id and builds a SpotsAdapter that goes both into the inherited
 * adapter field and into a static field. It then starts SpotsMap at once, passing on the add-spots
 * flag from its own intent. It offers no options menu.
 */
package com.evnolin.android.spots;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.evnolin.android.EvnolinTabActivityOld;
import com.evnolin.android.R;

public class Spots extends EvnolinTabActivityOld {

    /**
     * Package-visible static; each onCreate replaces it with the newest adapter.
     */
    static SpotsAdapter spotsAdapter;

    private static final int TAB_MAP = 1;

    private static final int MENU_MAP = Menu.FIRST;

    private static final int MENU_LIST = Menu.FIRST;

    String memberId;

    private static final String SPOTS = "SPOTS";

    private SpotsMap map;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        memberId = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_member_id), "");
        adapter = new SpotsAdapter(this, getLayoutInflater(), memberId);
        spotsAdapter = (SpotsAdapter)adapter;        
        boolean addspot = getIntent().getBooleanExtra(SpotsMap.EXTRA_ADD_SPOTS, false);
        // Defaults to false when the launching intent has no add-spots flag.
        startActivity(new Intent(this, SpotsMap.class).putExtra(SpotsMap.EXTRA_ADD_SPOTS, addspot));
    }

    public final void setMap(SpotsMap map) {
        this.map = map;
    }

    @Override
    protected int getOptionsMenu() {
        // 0 means no options menu resource.
        return 0;
    }

    @Override
    protected void applyMenuChoice(MenuItem item) {}

}
