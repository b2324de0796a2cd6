/*
 * A map-based form lets the member create a spot at the coordinates passed in the intent, shown
 * there by a pin. Name, description, spot type, optional sport and an optional photo are
 * collected. PopulateSportsSpinnerTask loads the member's sports in the background and then fills
 * both spinners. On the create button, spot type index 0 goes through createSpot with a sport, and
 * every other type goes through createNonSportSpot without one. When the server returns a new spot
 * id, the pending photo is uploaded for it; dismissing the result dialog then opens that spot's
 * profile and closes this form. Activity results are handed on to the PhotoUploader.
 */
package com.evnolin.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.evnolin.android.R;
import com.evnolin.android.factory.DialogFactory;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Sport;
import com.evnolin.android.spots.SpotsMap;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.PhotoUploader;

import java.util.ArrayList;

public class CreateASpotActivity extends MapActivity {
    private Spinner mEditSport;
    private Spinner mEditSpotType;
    private GeoPoint mapCenter;
    private ArrayList<Sport> mSports;
    /**
     * The order matters: the selected index itself is sent as the spot type, and index 0 ("Spot")
     * is the only type that carries a sport.
     */
    private ArrayList<String> mSpotTypes;
    private PhotoUploader mPhotoUploader;

    private void tempSetupSpotTypes() {
        mSpotTypes = new ArrayList<String>();
        mSpotTypes.add("Spot");
        mSpotTypes.add("Retailer");
        mSpotTypes.add("Lodging / Travel");
        mSpotTypes.add("Restaurant / Food");
        mSpotTypes.add("Service Provider");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the spinner task, whose onPostExecute builds the spot type adapter
        // from this list.
        tempSetupSpotTypes();
        EvnolinTitleBar.setTitleBar(this, R.layout.page_create_a_spot,
                "Create a Spot");
        MapView map = (MapView)findViewById(R.id.map);
        // The extras are integer microdegrees, as GeoPoint expects; when they are missing, the map
        // centres on 0, 0.
        mapCenter = new GeoPoint(getIntent().getIntExtra(SpotsMap.EXTRA_LAT, 0), 
                getIntent().getIntExtra(SpotsMap.EXTRA_LON, 0));
        map.getController().setCenter(mapCenter);
        // The overlay adds itself to the map in its constructor, so no reference is kept here.
        new NewSpotOverlay(getResources().getDrawable(R.drawable.pin_blue_large), 
                mapCenter, map);
        
        ImageView photoUploaderImage = (ImageView)findViewById(R.id.buttonCamera);
        // This is kept in a field because onActivityResult and the upload callbacks both need it.
        mPhotoUploader = new PhotoUploader(this, false, photoUploaderImage);
        
        final EditText editSpotName = (EditText)findViewById(R.id.editSpotName);
        mEditSport = (Spinner)findViewById(R.id.editSport);
        mEditSpotType = (Spinner)findViewById(R.id.spinSpotType);
        final EditText editDescription = (EditText)findViewById(R.id.editDescription);

        Button buttonCreateSpot = (Button)findViewById(R.id.buttonCreateSpot);
        buttonCreateSpot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                // The branch follows the spinner rule that hides the sport picker for every type
                // but index 0.
                if(getSelectedSpotType() == 0){
                    JsonRequest.createSpot(CreateASpotActivity.this, 
                            getSpotLat(), getSpotLon(), 
                            editSpotName.getText().toString(), getSelectedSportGuid(), 
                            getSelectedSpotType(), editDescription.getText().toString(), 
                            new JsonRequest.OnUploadCompleteListener() {
                                // Each click builds a new listener, so this id belongs only to the
                                // request it was created for.
                                private String mSpotId;

                                // The server returns the new spot's id. It is kept for the dismiss
                                // handler and used to attach the photo; a failed save (null) keeps
                                // the photo for the next try.
                                public void onUploadComplete(Object data) {
                                    mSpotId = (String)data;
                                    if (mSpotId != null)
                                        mPhotoUploader.setGuidAndUpload(GuidParameter.Spot, mSpotId);
                                }

                                // Finishing here means Back from the new spot's profile skips the
                                // creation form. After a failed save the form stays to try again.
                                public void onDialogDismissed() {
                                    if (mSpotId == null)
                                        return;
                                    Intent intent = new Intent(CreateASpotActivity.this, SpotProfile.class);
                                    intent.putExtra(SpotProfile.KEY_SPOT_ID, mSpotId);
                                    startActivity(intent);
                                    finish();
                                }
                    });
                }else{
                    // Same callbacks as the sport branch, but no sport id is sent.
                    JsonRequest.createNonSportSpot(CreateASpotActivity.this, 
                            getSpotLat(), getSpotLon(), 
                            editSpotName.getText().toString(), 
                            getSelectedSpotType(), editDescription.getText().toString(), 
                            new JsonRequest.OnUploadCompleteListener() {
                        private String mSpotId;

                        public void onUploadComplete(Object data) {
                            mSpotId = (String)data;
                            if (mSpotId != null)
                                mPhotoUploader.setGuidAndUpload(GuidParameter.Spot, mSpotId);
                        }

                        // As above, a null id means the save failed, so the form stays open for
                        // another try.
                        public void onDialogDismissed() {
                            if (mSpotId == null)
                                return;
                            Intent intent = new Intent(CreateASpotActivity.this, SpotProfile.class);
                            intent.putExtra(SpotProfile.KEY_SPOT_ID, mSpotId);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        });
        
        // Started last, once all the views are found. The progress dialog it shows stays up while
        // the list loads.
        new PopulateSportsSpinnerTask().execute();
    }
    
    private double getSpotLat(){
        // The stored microdegrees are turned back into degrees; for example, 47606200 becomes
        // 47.6062.
        return mapCenter.getLatitudeE6()/1E06;
    }
    
    private double getSpotLon(){
        return mapCenter.getLongitudeE6()/1E06;
    }

    private int getSelectedSpotType() {
        return mEditSpotType.getSelectedItemPosition();
    }

    /**
     * Relies on mSports having been filled by PopulateSportsSpinnerTask. With no sport to pick
     * (the member has none, or the list failed to load) the spot goes without one.
     */
    private String getSelectedSportGuid() {
        // A spinner with no adapter or an empty list reports INVALID_POSITION, and the empty
        // string is then sent as the sport id.
        if (mEditSport.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
            return "";
        return mSports.get(
                    mEditSport.getSelectedItemPosition()).Sport_ID;
    }

    private String getSelectedSpotTypeName() {
        return mSpotTypes.get(
                    mEditSpotType.getSelectedItemPosition());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is passed on unfiltered, whatever its request code.
        if (mPhotoUploader != null) {
            mPhotoUploader.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * This overlay holds exactly one pin for the spot being created: size is 1, and createItem
     * returns that pin whatever index is asked for.
     */
    class NewSpotOverlay extends ItemizedOverlay<OverlayItem>{
        private final OverlayItem newSpot;
        
        public NewSpotOverlay(Drawable defaultMarker, GeoPoint point, MapView mapView) {
            // boundCenterBottom anchors the marker's bottom centre on the point, so the pin's tip
            // marks the location.
            super(boundCenterBottom(defaultMarker));
            newSpot = new OverlayItem(point, "Create a Spot", "description");
            // The overlay must be populated after newSpot is assigned, because populate reads the
            // items through size and createItem.
            populate();
            mapView.getOverlays().add(this);
            mapView.invalidate();
        }

        @Override
        protected OverlayItem createItem(int index) {
            return newSpot;
        }

        @Override
        public int size() {
            return 1;
        }
    }
    
    /**
     * Downloads the member's sports off the UI thread, then fills both spinners. After a failure
     * the sport spinner stays empty, while the spot type spinner, whose list is fixed, is filled
     * all the same.
     */
    private class PopulateSportsSpinnerTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(CreateASpotActivity.this, "Sports list", 
                    getString(R.string.loading));
        }
        
        @Override
        protected Boolean doInBackground(Void... params){
            try {
                // Any exception, including a failed parse, makes the task report false and skips
                // the sport adapter.
                mSports = Downloader.download(
                        CreateASpotActivity.this, "Sports/GetSportsByMember", 0, Sport.class,
                        "Member_ID", 
                        PreferenceManager.getDefaultSharedPreferences(
                                CreateASpotActivity.this).getString(
                                        getString(R.string.key_member_id), ""));
            }catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // After a failure the server error dialog is shown, but the code below still fills the
            // spot type spinner.
            if (result.equals(false)) {
                DialogFactory.showServerFailedDialog(CreateASpotActivity.this);
            }else{
                ArrayAdapter<Sport> spinnerArrayAdapter = new ArrayAdapter<Sport>(CreateASpotActivity.this,
                android.R.layout.simple_spinner_item, mSports);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mEditSport.setAdapter(spinnerArrayAdapter);
            }
            
            ArrayAdapter<String> spotTypeArrayAdapter = new ArrayAdapter<String>(CreateASpotActivity.this,
            android.R.layout.simple_spinner_item, mSpotTypes);
            spotTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mEditSpotType.setAdapter(spotTypeArrayAdapter);
            
            // Hiding the sport spinner for non-zero types matches the create button's choice
            // between createSpot and createNonSportSpot.
            mEditSpotType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    if(position != 0){
                        mEditSport.setVisibility(View.GONE);
                    }else{
                        mEditSport.setVisibility(View.VISIBLE);
                    }
                }

                // Nothing changes when the selection clears, so the sport spinner keeps its last
                // visibility.
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            
        }
    }
}
