/*
 * Shows sports spots as pins on a Google map and switches the same activity between that map and a
 * list of the same spots. The shared SpotsAdapter gets the map, the location overlay and
 * mapHandler through useMap. The handler takes bundles of spots or a centre point and loads them
 * into SpotOverlay, whose items also refill the list's search suggestions. Map moves and filter
 * changes from MapOptions call reloadSpots, which clears the adapter's data and shows a spinner
 * until spots are loaded. A non-null myLocation marks map mode and a null one marks list mode;
 * back handling, menus, pause and resume all branch on it. NewSpotOverlay keeps at most one blue
 * pin, and the add button passes that pin's coordinates to CreateASpotActivity.
 */
package com.evnolin.android.spots;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.R;
import com.evnolin.android.logger.DataLoggerClient;
import com.evnolin.android.logger.NearbySpotListData;
import com.evnolin.android.logger.SpotData;
import com.evnolin.android.ui.activity.CreateASpotActivity;
import com.evnolin.android.ui.tabactivities.SpotProfile;
import com.evnolin.android.utils.EvnolinTitleBar;
import com.evnolin.android.utils.Utils;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpotsMap extends MapActivity {

    /**
     * Checks the bundle's keys in a fixed order: "spot" first, then favorites, then nearby, and
     * acts only on the first one found. A bundle with none of these keys returns false, so the
     * message counts as unhandled.
     */
    private final Handler mapHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            boolean result = true;
            Bundle b = msg.getData();
            if(b.containsKey("spot")) {
                SpotData spot = b.getParcelable("spot");
                if(spot == null) {
                    // TODO Uh oh, there currently is no location to center the map on, can we get one?
                    Toast.makeText(SpotsMap.this, "Your location is temporarily unavailable", 30000).show();
                } else { 
                    // A spot with no name is taken to be the user's own position and gets generic
                    // balloon text instead of its name and description.
                    if(spot.getName() == null) {
                        filteredPoints.setCenterPosition(spot, "your location", "your current position");
                    } else {
                        filteredPoints.setCenterPosition(spot, spot.getName(), spot.getDescription());
                    }
                }
            } else if(b.containsKey(SpotsAdapter.FAVORITES_KEY)) {
                extractSpotDataForKey(b, SpotsAdapter.FAVORITES_KEY);
            } else if(b.containsKey(SpotsAdapter.NEARBY_KEY)) {
                extractSpotDataForKey(b, SpotsAdapter.NEARBY_KEY);
            } else {
                result = false;
            }
            return result;
        }
    });
    
    
    /**
     * Holds the autocomplete suggestions for the list's search box. loadNewOverlay replaces the
     * whole list with each batch of spots, in the same order as the pins.
     */
    private ArrayList<SpotData> mSearchResults = new ArrayList<SpotData>();
    
    /**
     * Intent extra keys: lat and lon carry microdegree ints for CreateASpotActivity, and addspot
     * is a boolean that onCreate reads to open straight into pin placement.
     */
    public final static String EXTRA_LAT = "lat", EXTRA_LON = "lon", EXTRA_ADD_SPOTS = "addspot";
    
    /**
     * The value -1 of STATE_EMPTY is also passed to setLastFocusedIndex by both overlays, where it
     * means no item has focus.
     */
    static final int STATE_EMPTY = -1, STATE_ALL = 0, STATE_FAVORITES = 1;
    
    /**
     * Half the screen diagonal in pixels, set in onCreate. For a 480x800 display, sqrt(230400 +
     * 640000) is about 932.96, halved to 466.48, cast to 466. It is static, so every instance
     * shares the last value written.
     */
    static int SCREEN_HALF_DIAG; 
    
    private MyLocationOverlay myLocation;
    /**
     * Id of the selected map-type button, which is the one kept disabled so the type buttons
     * behave like a radio group.
     */
    private int mapTypeId;
    int filterState;
    String sportFilterName = "all";
    
    private MapOptions mapOptions;

    private MapController controller;
    
    CustomMapView mapView;
    private RelativeLayout mapLayout; 
    private RelativeLayout listLayout; 

    AutoCompleteTextView search;
    TextView listMetaData;
    SpotOverlay filteredPoints;
    SpotsAdapter mSpotsListViewAdapter;
    NewSpotOverlay newSpotOverlay;
    Button addSpotButton;
    private ProgressBar loading;
    AsyncTask<Void, Void, SpotData[]> resultLoader; 
    DataLoggerClient dataLogger;
    
    /**
     * Since && binds tighter than ||, this reloads on any pan, or on a zoom-out that still leaves
     * the zoom at or above MAX_SUPPORTED_ZOOM. Zooming in without moving never reloads.
     */
    private CustomMapView.CustomMapCallback mapCallback = new CustomMapView.CustomMapCallback() {
        public void mapChanged(GeoPoint center, float distanceMoved,
                int zoomLevel, int zoomDif) {
            if(distanceMoved > 0 || zoomDif < 0 && zoomLevel >= CustomMapView.MAX_SUPPORTED_ZOOM) {
                reloadSpots();
            }
        }
    };

    /**
     * Expects a non-null NearbySpotListData under the key. It hides the spinner that reloadSpots
     * showed and updates the count from the adapter.
     */
    private void extractSpotDataForKey(Bundle b, String key) {
        NearbySpotListData spotList = b.getParcelable(key);
        filteredPoints.loadNewOverlay(spotList.getNearbySpots());
        loading.setVisibility(View.INVISIBLE);
        updateListMetaData(mSpotsListViewAdapter.getCount(), sportFilterName);
    }
    
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * The order here matters. The adapter and addSpotButton must be set before displayMap, which
     * calls useMap and sets the button's visibility. addSpotButton must also exist before the
     * listeners attach to it. filteredPoints must exist before displayAllSpots reaches
     * reloadSpots.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EvnolinTitleBar.setTitleBar(this, "Spots");
        filterState = STATE_EMPTY;
        mapOptions = new MapOptions(this, PreferenceManager.getDefaultSharedPreferences(this));
        mapOptions.setCallback(new MapOptions.MapOptionsCallback(){
            public void optionsChanged(String sport, String sportName,
                    int spotsType) {
                // A null sport name keeps the previous label but still lets the filter values
                // below be applied.
                if(sportName != null) {
                    sportFilterName = sportName;
                }
                // Reloads only when the spot type or the sport actually changed. Picking the same
                // options again updates the label field but leaves the map and the count as they
                // are.
                boolean doRefresh = spotsType != filterState || !mSpotsListViewAdapter.getSportFilter().equals(sport);
                filterState = spotsType;
                mSpotsListViewAdapter.setSportFilter(sport);
                if(doRefresh) {
                    reloadSpots();
                    updateListMetaData(mSpotsListViewAdapter.getCount(), sportFilterName);
                }
            }
        });
        
        mSpotsListViewAdapter = Spots.spotsAdapter;
        dataLogger = ((EvnolinApplication) getApplication()).getDataLogger();
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer multiplication is followed by a double sqrt; the cast truncates the fraction.
        SCREEN_HALF_DIAG = (int) (Math.sqrt((metrics.widthPixels * metrics.widthPixels)+(metrics.heightPixels * metrics.heightPixels)) / 2);
        
		// Both layouts are inflated without a parent and kept in fields, so swapDisplay can pass
		// them to setContentView again without inflating them again.
		mapLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.page_spots_map, null); 
        loading = (ProgressBar) mapLayout.findViewById(R.id.spots_map_loading);
        
        mapView = (CustomMapView) mapLayout.findViewById(R.id.spots_mapview);
        mapView.registerMapCallback(mapCallback);
        controller = mapView.getController();
        
        mapView.setBuiltInZoomControls(true);
        mapView.displayZoomControls(false); // NOTE: the controll set to true, enables ZoomControll, but does not automatically display.
        mapView.setSatellite(true);
        mapView.preLoad();
        
        addSpotButton = (Button) mapLayout.findViewById(R.id.spots_map_btn_make_spot);
        
        initializeMapButtonListeners(mapLayout);

        // Start up the Map, centered on the first location fix.
        displayMap(true);
        
        // Initialize our overlays.
        filteredPoints = new SpotOverlay(new WeakReference<Drawable>(getResources().getDrawable(R.drawable.pin_red)).get());
        newSpotOverlay = new NewSpotOverlay(new WeakReference<Drawable>(getResources().getDrawable(R.drawable.pin_blue_large)).get());
    
        initializeListLayout();
        
        displayAllSpots();
        
        // Lets a caller open the screen with a new-spot pin already placed at the map centre.
        if( getIntent().getBooleanExtra(EXTRA_ADD_SPOTS, false)) {
            enableAddSpots();
        }
        
    }

    /**
     * Stops location updates while the activity is not visible. In list mode myLocation is null
     * and there is nothing to stop.
     */
    protected void onPause() {
        if(myLocation != null) {
            myLocation.disableMyLocation();
        }
        super.onPause();
    }
    
    /**
     * Clears the overlays and drops references to views and helpers. The adapter is the shared
     * static one, so only this reference is nulled, not its data.
     */
    protected void onDestroy() {
        Log.i("SpotsMap", "onDestroy");
        mapView.getOverlays().clear();
        filteredPoints = null;
        newSpotOverlay = null;
        mapOptions = null;
        mSpotsListViewAdapter = null;
        myLocation = null;
        mapView = null;
        mapLayout = null;
        listLayout = null;
        mSearchResults.clear();
        controller = null;
        super.onDestroy();
    }
    
    protected void onResume() {
        // TODO Handle network connectivity here.
        if(myLocation != null && !myLocation.enableMyLocation()) {
            Utils.showGPSSettingsDialog(this);
        }
        super.onResume();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource follows the current mode, map or list, through getCorrectMenu.
        inflater.inflate(getCorrectMenu(), menu);
        return true;
    }
    
    /**
     * Returns true for every item, including ids this switch does not handle.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.spots_map_add_spot:
                enableAddSpots();
            break;
        }
        return true;
    }

    /**
     * Places the new-spot pin at the current map centre and shows the button that turns it into a
     * spot.
     */
    public final void enableAddSpots() {
        newSpotOverlay.setOverlay();
        addSpotButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * For example 12 and "all" give "12 Spots | Filter: all".
     */
    private final void updateListMetaData(int numSpots, String filter) {
        listMetaData.setText(new StringBuilder().append(numSpots)
                .append(" Spots | Filter: ").append(filter).toString());
    }

    private final void initializeListLayout() {
        listLayout = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.page_spots_list, null);
        listMetaData = (TextView) listLayout.findViewById(R.id.spots_list_num_filter);
        initializeListButtonListeners(listLayout);
    }

    /**
     * Gives the list layout the same two actions as the map: open the options dialog, or go back
     * to the map.
     */
    private final void initializeListButtonListeners(final View layout) {
        Button btn = (Button) layout.findViewById(R.id.spots_list_control_options);
        btn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { mapOptions.showDialog(); }
        });
        
        btn = (Button) layout.findViewById(R.id.spots_list_display_type_map);
        btn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { swapDisplay(); }
        });
    }
    
    /**
     * Called once from onCreate with mapLayout, so the lookups through mapLayout and through
     * layout reach the same views.
     */
    private final void initializeMapButtonListeners(final View layout) {
        Button btn = (Button) mapLayout.findViewById(R.id.map_control_options);
        btn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { mapOptions.showDialog(); }
        });
        
        // Disables the clicked type button, re-enables the one stored in mapTypeId, then stores
        // the new id. This relies on mapTypeId already holding a valid id, which the default set
        // at the end of this method provides.
        btn = (Button) layout.findViewById(R.id.display_type_map);
        btn.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) { 
                v.setEnabled(false);
                layout.findViewById(mapTypeId).setEnabled(true);
                mapTypeId = v.getId();
                mapView.setSatellite(false);
            }
        });
        btn = (Button) layout.findViewById(R.id.display_type_hybrid);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setEnabled(false);
                layout.findViewById(mapTypeId).setEnabled(true);
                mapTypeId = v.getId();
                mapView.setSatellite(true);
            }
       });
        btn = (Button) layout.findViewById(R.id.display_type_list);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { swapDisplay(); }
        });
        

        ImageButton pos = (ImageButton) layout.findViewById(R.id.map_user_center);
        pos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The location overlay may be off (list mode), so a tap then does nothing.
                try {
                    controller.animateTo(myLocation.getMyLocation());
                } catch(NullPointerException e) {}
            }
        });

        // Reads the pin's point before clear(), because clear nulls the item and getGeoPoint would
        // then fail. The coordinates go out as microdegree ints.
        addSpotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GeoPoint spot = newSpotOverlay.getGeoPoint();
                newSpotOverlay.clear();
                startActivity(new Intent(SpotsMap.this, CreateASpotActivity.class)
                .putExtra(EXTRA_LAT, spot.getLatitudeE6())
                .putExtra(EXTRA_LON, spot.getLongitudeE6())
                );
                addSpotButton.setVisibility(View.GONE);
            }
        });
        
        
        // Default Map Type
        mapTypeId = R.id.display_type_hybrid;
        // Hybrid is the default so that it matches setSatellite(true) in onCreate.
        layout.findViewById(mapTypeId).setEnabled(false);
    }
    
    private final void displayAllSpots() {
        filterState = STATE_ALL;
        reloadSpots();
    }

    /**
     * Each call builds a new MyLocationOverlay. Its non-null value is what marks map mode for
     * onBackPressed, swapDisplay, getCorrectMenu, onPause and onResume. The adapter is handed the
     * new overlay too.
     */
    public final void displayMap(final boolean centerOnFix) {
        setContentView(mapLayout);
        myLocation = new MyLocationOverlay(this, mapView);
        mSpotsListViewAdapter.useMap(mapView, myLocation, mapHandler);
        
        // Enable Location.
        myLocation.enableMyLocation();
        
        mapView.getOverlays().add(myLocation);
        mapView.invalidate();
        addSpotButton.setVisibility(View.GONE);
        // Only the first display waits for a GPS fix and then centres and zooms to the maximum.
        // Coming back from the list keeps the map where it was.
        if(centerOnFix) {
            myLocation.runOnFirstFix(new Runnable() {
                public void run() {
                    controller.animateTo(myLocation.getMyLocation());
                    controller.setZoom(CustomMapView.MAX_SUPPORTED_ZOOM);
                }
            });
        }
    }

    
    /**
     * Does nothing when the adapter is null, as it is after onDestroy. Otherwise it clears the
     * adapter's data near the map centre for the current filter. If the adapter returns spots
     * right away, they are drawn and the spinner hides. If it returns null, the spinner stays
     * visible until extractSpotDataForKey loads a bundle. STATE_EMPTY matches no case, so it only
     * clears.
     */
    private final void reloadSpots() {
        if(mSpotsListViewAdapter != null) {
            mSpotsListViewAdapter.clearSpots(SpotsAdapter.NEAR_MAP_CENTER, filterState);
            switch(filterState) {
                case STATE_ALL:
                    loading.setVisibility(View.VISIBLE);
                    NearbySpotListData nearbySpots = mSpotsListViewAdapter.getNearbySpots(SpotsAdapter.NEAR_MAP_CENTER);
                    if(nearbySpots != null) {
                        filteredPoints.loadNewOverlay(nearbySpots.getNearbySpots());
                        loading.setVisibility(View.INVISIBLE);
                    }
                    break;
                case STATE_FAVORITES:
                    loading.setVisibility(View.VISIBLE);
                    NearbySpotListData favoriteSpots = mSpotsListViewAdapter.getFavoriteNearbySpots(SpotsAdapter.NEAR_MAP_CENTER);
                    if(favoriteSpots != null) {
                        filteredPoints.loadNewOverlay(favoriteSpots.getNearbySpots());
                        loading.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }
    
    /**
     * Back goes from the list to the map, then removes a placed new-spot pin, and only then leaves
     * the activity.
     */
    public void onBackPressed() {
        if(myLocation == null) {
            swapDisplay();
        } else if(newSpotOverlay.size() > 0) {
            newSpotOverlay.clear();
            addSpotButton.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Listeners and adapters are attached again on every switch to the list. The search box gets
     * an adapter over whatever list mSearchResults holds at that moment.
     */
    public final void displayList() {
        setContentView(listLayout);
        final ListView spotsListView = (ListView) findViewById(R.id.spots_list);
        spotsListView.setAdapter(mSpotsListViewAdapter);
        spotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				Intent intent = new Intent(SpotsMap.this, SpotProfile.class);
				// Assumes every item in the shared adapter is a SpotData.
				intent.putExtra(SpotProfile.KEY_SPOT_ID, ((SpotData)mSpotsListViewAdapter.getItem(index)).getSpotId());
				startActivity(intent);
			}
		});
        
        ArrayAdapter<SpotData> listSearchAdapter = 
            new ArrayAdapter<SpotData>(this, android.R.layout.simple_dropdown_item_1line, mSearchResults);
        
        
        search = (AutoCompleteTextView) listLayout.findViewById(R.id.spots_list_search);
        search.setAdapter(listSearchAdapter);
        updateListMetaData(mSpotsListViewAdapter.getCount(), sportFilterName);
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    AdapterView<?> parent,
                    View view, int index, long id) {
                SpotData spot = (SpotData) search.getAdapter().getItem(index);
                startActivity(new Intent(SpotsMap.this, SpotProfile.class)
                .putExtra(SpotProfile.KEY_SPOT_ID, spot.getSpotId()));
            }
        });
    }

    /**
     * Location updates are disabled before the field is nulled; once it is null, nothing else
     * could disable them.
     */
    public final void swapDisplay() {
        if(myLocation != null) {
            myLocation.disableMyLocation();
            myLocation = null;
            displayList();
        } else {
            displayMap(false);
        }
    }

    public final int getCorrectMenu() {
        return (myLocation != null) ? R.menu.spots_options_map
                : R.menu.spots_options_list;
    }

    /**
     * A balloon overlay of spot pins. pointOverlays holds the drawn items, and after
     * loadNewOverlay, spots[i] is the spot behind pointOverlays[i]. It uses the activity's mapView
     * and controller directly.
     */
    class SpotOverlay extends BalloonItemizedOverlay<OverlayItem> {

        public SpotOverlay(Drawable defaultMarker) {
            // boundCenterBottom anchors each marker so the bottom centre of the image sits on the
            // point.
            super(boundCenterBottom(defaultMarker), mapView);
        } 
        
        private final ArrayList<OverlayItem> pointOverlays = new ArrayList<OverlayItem>();

        private SpotData[] spots = null;
        
        @Override
        protected OverlayItem createItem(int i) {
            return pointOverlays.get(i);
        }

        public int size() {
            return pointOverlays.size();
        }
        
        /**
         * Converts degrees to microdegrees in float arithmetic, so 12.5 becomes 12500000. It moves
         * the map to the point at the fixed zoom 13, then adds a pin there. That pin has no entry
         * in spots.
         */
        public void setCenterPosition(SpotData spot, String name, String desc) {
            GeoPoint currentPoint = new GeoPoint((int)(spot.getLat() * 1e6f), (int)(spot.getLon() * 1e6f));
            controller.animateTo(currentPoint);
            controller.setZoom(13);
            addOverlay(currentPoint, name, desc);
        }
        
        /**
         * populate must run after the items change so ItemizedOverlay rebuilds its item cache.
         * Resetting the focus index first keeps it from pointing at a stale item. The overlay is
         * put on the map only when this is its first item.
         */
        public void addOverlay(GeoPoint point, String name, String desc) {
            pointOverlays.add(new OverlayItem(point, name, desc));
            setLastFocusedIndex(STATE_EMPTY);
            populate();
            if(pointOverlays.size() == 1) {
                mapView.getOverlays().add(this);
            }
            mapView.invalidate();
        }
        
        /**
         * Only empties the data. Callers handle removal from the map and the populate call.
         */
        public void clear() {
            pointOverlays.clear();
            spots=null;
        }
        
        /**
         * Requires a non-null array, since its length is read directly. An empty array still
         * leaves an empty overlay on the map and empties the search suggestions.
         */
        public void loadNewOverlay(SpotData[] newSpots) {
            // This overlay is dropped before it is re-added at the end, so the location overlay and
            // a new-spot pin stay on the map.
            mapView.getOverlays().remove(this);
            clear();
            int numSpots = newSpots.length;
            spots = newSpots;
            ArrayList<SpotData> searchResultsReplacement = new ArrayList<SpotData>();
            for(int i = 0; i < numSpots; i++) {
                SpotData currentSpot = newSpots[i];
                // Same degree-to-microdegree conversion as setCenterPosition. The item's title is
                // the spot name and its snippet is the spot's sports.
                GeoPoint currentPoint = new GeoPoint((int)(currentSpot.getLat() * 1e6f), (int)(currentSpot.getLon() * 1e6f));
                OverlayItem item = new OverlayItem(currentPoint, currentSpot.getName(), currentSpot.getSports());
                Drawable marker;
                
                // Spots of type 1 are shown in blue, all others in red.
                if(currentSpot.spotType == 1){
                    marker = new WeakReference<Drawable>(getResources().getDrawable(R.drawable.pin_blue)).get();
                }else{
                    marker = new WeakReference<Drawable>(getResources().getDrawable(R.drawable.pin_red)).get();
                }
                // The bounds are set to the image's own size first, then boundCenterBottom shifts
                // them so the pin's tip lands on the point. getMarker(0) reads back the drawable
                // set just above.
                marker.setBounds(0,0,marker.getIntrinsicWidth(),marker.getIntrinsicHeight());
                item.setMarker(marker);
                item.setMarker(boundCenterBottom(item.getMarker(0)));
                pointOverlays.add(item);
                searchResultsReplacement.add(currentSpot);
            }
            mSearchResults = searchResultsReplacement;
            // Focus is reset and populate runs before re-adding, so the overlay is drawn from the
            // new items.
            setLastFocusedIndex(STATE_EMPTY);
            populate();
            mapView.getOverlays().add(this);
            mapView.invalidate();
        }
        
        /**
         * Opens the profile of the spot behind the tapped pin, found by the same index in spots.
         */
        @Override
        protected boolean onBalloonTap(int index, OverlayItem item) {
            // Items added through setCenterPosition have no spot behind them.
            if(spots == null || index < 0 || index >= spots.length) {
                return false;
            }
            System.out.println("LOOK: " + spots[index].getName());
            startActivity(new Intent(SpotsMap.this, SpotProfile.class).putExtra(SpotProfile.KEY_SPOT_ID, spots[index].getSpotId()));
            return true;
        }
    }
    
    /**
     * The overlay for the single pin where a new spot will be created. Its size is 0 or 1, and
     * createItem is only asked for index 0 when the size is 1.
     */
    class NewSpotOverlay extends ItemizedOverlay<OverlayItem> {

        private OverlayItem newSpot = null;
        
        public NewSpotOverlay(Drawable defaultMarker) {
            super(boundCenterBottom(defaultMarker));
        }

        @Override
        protected OverlayItem createItem(int i) {
            // We do not overlay 2 of these at the same time.
            return newSpot;
        }

        public int size() {
            return (newSpot != null) ? 1 : 0;
        }

        public void setOverlay() {
            setOverlay(mapView.getMapCenter());
        }

        /**
         * Requires a placed pin; with no pin, newSpot is null and this call fails.
         */
        public final GeoPoint getGeoPoint() {
            return newSpot.getPoint();
        }
        
        /**
         * Replaces any current pin with one at the given point, repopulates, and adds this overlay
         * to the end of the map's list, so it draws above overlays added earlier.
         */
        public void setOverlay(GeoPoint point) {
            int index = mapView.getOverlays().indexOf(this);
            if(index > 0) {
                mapView.getOverlays().remove(index);
            }
            newSpot = new OverlayItem(point, "Create a Spot", "description");
            setLastFocusedIndex(STATE_EMPTY);
            populate();
            mapView.getOverlays().add(this);
            mapView.invalidate();
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            return super.onTouchEvent(event, mapView);
        }
        
        /**
         * While this overlay is on the map, any tap moves the pin to the tapped point. Returning
         * false leaves the tap unconsumed for other overlays.
         */
        public boolean onTap(GeoPoint p, MapView mapView) {
            setOverlay(p);
            return false;
        }

        /**
         * The pin leaves the map's overlay list, so it no longer draws or takes taps, and size()
         * reports 0, which onBackPressed relies on.
         */
        public void clear() {
            newSpot = null;
            mapView.getOverlays().remove(this);
            mapView.invalidate();
        }

    }


}
