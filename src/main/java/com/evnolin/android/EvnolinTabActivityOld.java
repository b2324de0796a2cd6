package com.evnolin.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Use this class on any tab activity.
 */
public abstract class EvnolinTabActivityOld extends Activity {

    private static final int MENU_SETTINGS = Menu.NONE;
    protected EvnolinAdapter adapter;

    private ProgressDialog loading;
    private AlertDialog failDialog;
	private AlertDialog serverFailDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (adapter != null)
            adapter.clearServiceConnections();
        super.onDestroy();
    }

    public EvnolinAdapter getAdapter() {
        return adapter;
    }

    protected abstract int getOptionsMenu();

    protected abstract void applyMenuChoice(MenuItem item);

    public void startLoading(String message) {
        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        loading.setMessage(message);
        loading.show();
    }

    public void startLoading(int stringID) {
        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        loading.setMessage(getResources().getString(stringID));
        loading.show();
    }

    public void dismissLoading() {
        loading.dismiss();
    }

    public void setFailMessage(String message) {
        failDialog = new AlertDialog.Builder(EvnolinTabActivityOld.this)
                .setMessage(message)
                .create();
    }
    public void setFailMessage(int stringID) {
        failDialog = new AlertDialog.Builder(EvnolinTabActivityOld.this)
                .setMessage(stringID)
                .create();
    }
    public void showFailDialog() {
        failDialog.show();
    }

    public void dismissFailDialog() {
        failDialog.dismiss();
    }
    
    public void showServerFailDialog() {
    	serverFailDialog = new AlertDialog.Builder(EvnolinTabActivityOld.this)
        .setMessage(R.string.dialog_server_com_fail)
        .show();
	}
    
    public void dismissServerFailDialog() {
    	serverFailDialog.dismiss();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        new MenuInflater(this).inflate(R.menu.settings, menu); 
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getOrder() == MENU_SETTINGS)
            startActivity(new Intent(this, SettingsActivity.class));
        else
            applyMenuChoice(item);
        return super.onOptionsItemSelected(item);
    }

    private static final String TAG = "Evnolin";
    private static final int TAB_HOME = 0;
    private static final String HOME = "HOME";
    private static final int PROFILE = 0;
    private static final int SPOTS = 1;
    private static final int SESSIONS = 2;
    private static final int FRIENDS = 3;
    private static final int BRANDS = 4;
}
