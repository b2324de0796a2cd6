/*
 * Backs the spot lists (favorite spots, nearby spots and a spot's leaderboard) and supplies spot
 * data to a map. Each public getter first asks the data logger for a cached entry by key and
 * returns it directly. On a miss it starts a background thread that queries the logger with
 * request parameters, stores the result in favoriteSpots or currentSpot, and then either posts
 * "update" or hands the list to mapHandler under FAVORITES_KEY or NEARBY_KEY. setStage chooses the
 * active ListElement, whose no-argument instance runs the fetch while getInstance builds per-row
 * view holders. useMap must run before any fetch, because the runnables read mapView and
 * myLocation without null checks.
 */
package com.evnolin.android.spots;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MyLocationOverlay;
import com.evnolin.android.EvnolinAdapter;
import com.evnolin.android.EvnolinApplication;
import com.evnolin.android.EvnolinTabActivityOld;
import com.evnolin.android.R;
import com.evnolin.android.logger.AuthenticationExceptionData;
import com.evnolin.android.logger.Data;
import com.evnolin.android.logger.FavoriteSpotListData;
import com.evnolin.android.logger.ImageData;
import com.evnolin.android.logger.LeaderData;
import com.evnolin.android.logger.LeaderboardData;
import com.evnolin.android.logger.NearbySpotListData;
import com.evnolin.android.logger.RecorderClient;
import com.evnolin.android.logger.SpotData;
import com.evnolin.android.utils.CachedImageDownloader;
import com.evnolin.android.utils.Utils;

import java.text.DecimalFormat;

/**
 * handles spot list views
 */
public class SpotsAdapter extends EvnolinAdapter {
	//flags to communicate with the parent
	public static final int	MYSPOTS = 0;
	/**
	 * Stage values handled by setStage are MYSPOTS, NEARBYSPOTS and LEADERBOARD; any other value
	 * re-initializes the element that is already current.
	 */
	public static final int	NEARBYSPOTS = 1;
	public static final int MYSPOT_DETAIL = 2;
	public static final int NEARBYSPOT_DETAIL = 3;
	public static final int COMMENTS = 4;
	public static final int MEDIA = 5;
	public static final int LEADERBOARD = 7;
	public static final int LOCALNEWS = 8;
	public static final int CLEAR = 9;
	
	//flags to set a source for nearby spots request
	public static final int NEAR_MAP_CENTER = -1;
	public static final int NEAR_USER = -2;
	
	//keys for messages handed to the map handler
	public static final String FAVORITES_KEY = "favorites";
	public static final String NEARBY_KEY = "nearby";
	
	private static final String TAG = SpotsAdapter.class.getSimpleName();
	
	/**
	 * Starts at SPORTS_ALL, which every request builder below turns into an empty Sport_ID
	 * parameter.
	 */
	String sportFilter = MapOptions.SPORTS_ALL;
        /**
         * Stays null until a favorites fetch succeeds or setSpots is called; MySpotElement reads
         * it for its count and rows, and a null array counts as zero rows.
         */
        SpotData[] favoriteSpots = null;
	
	/**
	 * Shared between the UI thread and the fetch threads: getCurrentLocation,
	 * getFavoriteNearbySpots and the map-center branch of NearbySpotElement replace it. The
	 * nearby-spot and leader elements read their rows from it.
	 */
	SpotData currentSpot;
	
	/**
	 * Taken from the application in the constructor; it is the location source used when no
	 * overlay is set and inside findCurrentSpot's thread.
	 */
	final RecorderClient recorderClient;
	/**
	 * Tracks the single lookup started by findCurrentSpot.
	 */
	private Thread currentLocationThread;
	
	//string used to get my spots
	String memberId;
	
	/**
	 * These three stay null until useMap; the fetch runnables call
	 * myLocation.isMyLocationEnabled() and mapView methods directly.
	 */
	Handler mapHandler;
	CustomMapView mapView;
	MyLocationOverlay myLocation;
	
	/**
	 * downloader holds leaderboard pictures for LeaderElement; imageDownloader, shared through the
	 * application, loads thumbnails for nearby-spot rows.
	 */
	ImageDownloader downloader;
	CachedImageDownloader imageDownloader;
	
	/**
	 * the main constructor
	 */
	public SpotsAdapter(EvnolinTabActivityOld parent, LayoutInflater inflater, String memberId) {
		super(inflater, parent);
		recorderClient = ((EvnolinApplication)parent.getApplication()).getRecorder();
		this.memberId = memberId;
		downloader = new ImageDownloader(parent.getResources());
		imageDownloader = ((EvnolinApplication)parent.getApplication()).getImageDownloader();
                // With no current element, the first getFavoriteSpots or getNearbySpots call
                // passes its guard and starts a fetch.
                currentData = null;
	}
	
	/**
	 * set map properties
	 * handler is for method calls to spotsmapview
	 * 
	 * @param map
	 * @param user_location
	 * @param handler
	 */
	public final void useMap(CustomMapView map, MyLocationOverlay user_location, Handler handler)
	{
		// Only stores references; nothing is fetched here.
		mapView = map;
		myLocation = user_location;
		mapHandler = handler;
	}
	
	/**
	 * not for spotsadapter
	 */
	@Override
	public void clearServiceConnections()
	{
		//--------do nothing
	}

	/**
	 * sets the filter by which all spots requests should ask for
	 * @param filter
	 */
	public final void setSportFilter(String filter)
	{
		// Applies only to requests made after this call; cached lists fetched under an earlier
		// filter are still returned until cleared with clearSpots.
		sportFilter = filter;
	}
	
	/**
	 * gets the set sport filter
	 * @return
	 */
	public final String getSportFilter()
	{
		return sportFilter;
	}
	
	/**
	 * set spot to default
	 * @param spot
	 */
	public final void setCurrentSpot(SpotData spot)
	{
		// Fetch threads and getCurrentLocation can replace this spot later.
		currentSpot = spot;
	}
	
	/**
	 * gets the default spot
	 * @return
	 */
	public final SpotData getCurrentSpot()
	{
		return currentSpot;
	}
	
	
	/**
	 * sets spot array to the given array
	 * @param spots
	 */
	public final void setSpots(SpotData[] spots)
	{
		favoriteSpots = spots;
	}
	
	/**
	 * for use by parent 
	 * @return
	 */
	public final String getCurrentSpotName()
	{
		// Dereferences currentSpot, so a spot must have been set or located before calling.
		return currentSpot.getName();
	}
	
	
	/**
	 * for use by parent
	 * @return
	 */
	public final String getCurrentSpotDescription() {
		return currentSpot.getDescription();
	}
	
	/**
	 * method used to calculate distance between given spot and user
	 * assumes a locationfix is present
	 * @param spot
	 * @return
	 */
	private final double getDistanceToSpot(SpotData spot) {
		// This can be null when no fix is known; the next lines read it without a check.
		Location user = getCurrentLocation();
		float spotLat = spot.getLat();
		// Metres per degree of latitude (slat) and longitude (slon) from a cosine series. Dividing
		// by 1609.344 metres per mile turns them into miles per degree. At spotLat 0 the cosines
		// are 1, so slat = 110574.27 m, about 68.71 mi, and slon = 111319.46 m, about 69.17 mi.
		double slat = 111132.92 - 559.82 * Math.cos(2 * spotLat) + 1.175 * Math.cos(4 * spotLat) + -0.0023 * Math.cos(6 * spotLat);
		double slon = 111412.84 * Math.cos(spotLat) + -93.5 * Math.cos(3*spotLat) + 0.118 * Math.cos(5*spotLat);
		slat /= 1609.344F;
		slon /= 1609.344F;
		// The two degree differences are scaled to miles and combined as a flat right triangle.
		// The result is narrowed to float before being returned as a double.
		return (float) Math.sqrt(Math.pow((user.getLatitude() - spotLat) * slat, 2) + Math.pow((user.getLongitude() - spot.getLon()) * slon, 2));
	}

	/**
	 * get the users location, tell recorder to find it if not known
	 * method maintains the current spot string by adding a spot created from the current location
	 * @return
	 */
	public final Location getCurrentLocation() {
		try {
			//get the current location from the cache
			Location cur_loc;
			SpotData spot;
			// The cached "current_location" entry wins over a fresh fix, and both branches set
			// currentSpot to the spot that matches the returned location.
			Data d = dataLogger.getData("current_location", SpotData.class, null, false);
			//either add to the cache and query the recorder
			if(d != null)
			{
				spot = (SpotData)d.getParcelable();
				currentSpot = spot;
				// The provider name only labels a Location rebuilt from the cached spot; its
				// coordinates carry float precision.
				cur_loc = new Location("EVNOLIN_DATA_LOGGER");
				cur_loc.setLongitude(spot.getLon());
				cur_loc.setLatitude(spot.getLat());
			}
			else
			{
				//try and get the current location custom map view is active
				if(myLocation != null)
					cur_loc = myLocation.getLastFix();
				else
					cur_loc = recorderClient.requestLocation();
				// With no fix yet there is no location to give or to cache.
				if(cur_loc == null)
					return null;
				spot = new SpotData((float)cur_loc.getLatitude(),(float)cur_loc.getLongitude());
				// Caching the new spot means later calls take the first branch until that entry
				// expires after the spot's default TTL.
				dataLogger.logData(new Data(spot, "current_location", "username", spot.getDefaultTTL()));
				currentSpot = spot;
			}
			return cur_loc;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached also when the data logger or recorder throws RemoteException.
		return null;
	}
	
	/**
	 * include a handler to post a server spot query to
	 * method maintains the current spot string by adding a spot created from the current location
	 * @return
	 */
	public final SpotData findCurrentSpot(final Handler currentLocationHandler) {
		// Returns the cached "current_spot" at once when present. Otherwise it returns null and
		// delivers the spot later through currentLocationHandler under "spot", with null meaning
		// no fix or no nearby list.
		SpotData result = null;
		// While an earlier lookup thread is still alive, the call starts nothing and returns null,
		// so at most one lookup runs at a time.
		if(currentLocationThread == null || !currentLocationThread.isAlive())
			
			try {
				Data data = dataLogger.getData("current_spot", SpotData.class, null, false);
				if(data == null)
				{
					currentLocationThread = new Thread(new Runnable() {
	
						@Override
						public void run() {
							try {
								Location last_fix = recorderClient.requestLocation();
								if(last_fix == null)
									sendMessageToHandler(currentLocationHandler, "spot", null);
								else
								{
									//try to use exiisting current location nearby spot
									Data nearby = dataLogger.getData("currentlocation_nearby_spots", NearbySpotListData.class, new String[]{"Radius", "5", "CenterLAT", Double.toString(last_fix.getLatitude()), "CenterLON", Double.toString(last_fix.getLongitude())}, true);
									if(nearby == null)
										sendMessageToHandler(currentLocationHandler, "spot", null);
									else
									{
										//use the closest spot
										SpotData[] spots = ((NearbySpotListData)nearby.getParcelable()).getNearbySpots();
										// An empty list is not an error: the else branch sends a
										// blank spot at the fix's coordinates.
										if(spots.length != 0)
										{
											SpotData closest = spots[0];
											// Planar distance in raw degrees is enough to rank
											// candidates. For a fix at (0,0) with spots at (0,3),
											// (0,1) and (0,2), it starts at index 0 with 3; index
											// 2 gives 2 and index 1 gives 1, so (0,1) wins.
											double distance = Math.sqrt(Math.pow(last_fix.getLatitude() - closest.getLat(), 2) + Math.pow(last_fix.getLongitude() - closest.getLon(), 2));
											// Walks from the end down to index 1 because index 0
											// is the starting candidate; the strict < keeps the
											// earlier pick on ties.
											for(int i = spots.length - 1; i > 0; i--)
											{
												SpotData curSpot = spots[i];
												double curDistance = Math.sqrt(Math.pow(last_fix.getLatitude() - curSpot.getLat(), 2) + Math.pow(last_fix.getLongitude() - curSpot.getLon(), 2));
												if(curDistance < distance)
												{
													closest = curSpot;
													distance = curDistance;
												}
											}
											// The closest spot is stored under "current_location",
											// the key getCurrentLocation reads, not under
											// "current_spot".
											dataLogger.logData(new Data(closest, "current_location", "username", closest.getDefaultTTL(), false, true));
											sendMessageToHandler(currentLocationHandler, "spot", closest);
										}
										else
										{
											//create a blank spot
											SpotData new_spot = new SpotData((float)last_fix.getLatitude(),(float)last_fix.getLongitude());
											sendMessageToHandler(currentLocationHandler, "spot", new_spot);
											dataLogger.logData(new Data(new_spot, "current_location", "username", new_spot.getDefaultTTL()));
										}
									}
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					});
					currentLocationThread.start();
				}
				else
				{
					result = (SpotData)data.getParcelable();
				}
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		
		return result;
	}
	
	/**
	 * clears the specified nearby spot list from the cache
	 * @param source
	 * @param type 1 for the favorite nearby spots list
	 */
	public final void clearSpots(int source, int type)
	{
		// Key = source prefix, then optional "favorite_", then "nearby_spots"; for example
		// NEAR_USER with type 1 gives "currentlocation_favorite_nearby_spots". An unknown source
		// gets no prefix.
		StringBuilder key = new StringBuilder();
		switch(source)
		{
		case NEAR_USER:
			key.append("currentlocation_");
			break;
		case NEAR_MAP_CENTER:
			key.append("maplocation_");
			break;
		}
		if(type == 1)
			key.append("favorite_");
		key.append("nearby_spots");
		try {
			dataLogger.removeData(key.toString());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * view favorite spots 
	 */
	public final FavoriteSpotListData getFavoriteSpots() {
            // A new fetch is skipped only when a MySpotElement is current and its thread is still
            // running; a cache hit returns before any element is created.
            if (currentData == null || !currentData.getClass().equals(MySpotElement.class) || !isThreadRunning()) {


                    try {
                            Data data = dataLogger.getData("favorite_spots", FavoriteSpotListData.class, null, false);
                            if(data != null)
                            {
                            	// Filling favoriteSpots from the cache lets MySpotElement rows
                            	// show this list without a new fetch.
                            	favoriteSpots = ((FavoriteSpotListData)data.getParcelable()).getFavoriteSpots();
                            	return ((FavoriteSpotListData)data.getParcelable());
                            }
                            // Replaces the active element, so a later setStage or getNearbySpots
                            // call can supersede this fetch.
                            currentData = new MySpotElement();
                            currentData.initialize();
                    } catch (RemoteException e) {
                            e.printStackTrace();
                    }
        }
            // Null means the list is not ready yet; the result arrives through "update" or
            // mapHandler.
            return null;
	}
	
	/**
	 * getfavoritenearbyspots
	 * @param source
	 */
	public final NearbySpotListData getFavoriteNearbySpots(final int source) {
		System.out.println("LOOK: loading nearby favorite spots");
		try {
			Data data = null;
			switch(source)
			{
			case NEAR_USER:
				// The keys mirror clearSpots with type 1. Unlike getNearbySpots, there is no
				// running-thread guard, so each cache miss starts another thread.
				data = dataLogger.getData("currentlocation_favorite_nearby_spots", NearbySpotListData.class, null, false, 0);
				break;
			case NEAR_MAP_CENTER:
				data = dataLogger.getData("maplocation_favorite_nearby_spots", NearbySpotListData.class, null, false, 0);
				break;
			}
			if(data != null)
				return (NearbySpotListData)data.getParcelable();
			
			//data does not exist so create the thread that will create it later
			new Thread(new Runnable() {
				@Override
				public void run() {
					Data data;
					try {
						data = null;
						if(source == NEAR_USER)
						{
							//make a new spot that does not have details
							Location loc = myLocation.getLastFix();
							// Centred on the overlay's last fix with the map's current radius, and
							// limited to this member's spots through Member_ID and
							// MemberSpotsOnly.
							data = dataLogger.getData("currentlocation_favorite_nearby_spots", NearbySpotListData.class, new String[]{"Radius", Float.toString(mapView.getMapRadius()), "CenterLAT", Double.toString(loc.getLatitude()),"CenterLON", Double.toString(loc.getLongitude()),"Member_ID", memberId, "MemberSpotsOnly", "true","Sport_ID",sportFilter.equals(MapOptions.SPORTS_ALL) ? "" : sportFilter}, true, 3);
							// currentSpot is replaced by a detail-less spot at the query centre,
							// which then holds the returned nearby list.
							currentSpot = new SpotData((float)loc.getLatitude(),(float)loc.getLongitude());
						}
						else if(source == NEAR_MAP_CENTER)
						{
							//make a map location spot that does not have details
							float lat = mapView.getMapCenter().getLatitudeE6()/1E6f;
							float lon = mapView.getMapCenter().getLongitudeE6()/1E6f;
							data = dataLogger.getData("maplocation_favorite_nearby_spots", NearbySpotListData.class, new String[]{"Radius", Float.toString(mapView.getMapRadius()), "CenterLAT",  Double.toString(lat),"CenterLON", Double.toString(lon),"Member_ID", memberId, "MemberSpotsOnly", "true","Sport_ID",sportFilter.equals(MapOptions.SPORTS_ALL) ? "" : sportFilter}, true, 3);
							currentSpot = new SpotData(lat,lon);
						}
						// currentSpot is only updated and the receivers only notified when
						// handleDialogs accepts the result.
						if(handleDialogs(data))
						{
							currentSpot.setNearbySpots(((NearbySpotListData)data.getParcelable()).getNearbySpots());
							
							//if the mylocation overlay is being used, hand off the data
							//otherwise tell the list to update
							if(myLocation.isMyLocationEnabled())
								sendMessageToHandler(mapHandler, FAVORITES_KEY, data.getParcelable());
							else
								sendMessageToHandler("update", true);
						}
					}
					catch(RemoteException e)
					{
						e.printStackTrace();
					}
				}
				
			}).start();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * get cached nearby spots for the given source, or start a request for them
	 * @param source
	 */
	public final NearbySpotListData getNearbySpots(final int source) {
		System.out.println("LOOK: loading nearby spots");
            // Guarded like getFavoriteSpots: no new request while a NearbySpotElement fetch is
            // still running.
            if (currentData == null || !currentData.getClass().equals(NearbySpotElement.class) || !isThreadRunning()) {
                
				try {
					Data data = null;
					switch(source)
					{
					case NEAR_USER:
						// The trailing 0 here and the 3 passed by the fetching calls are the
						// logger's extra argument; only cached entries are read at this point.
						data = dataLogger.getData("currentlocation_nearby_spots", NearbySpotListData.class, null, false, 0);
						break;
					case NEAR_MAP_CENTER:
						data = dataLogger.getData("maplocation_nearby_spots", NearbySpotListData.class, null, false, 0);
						break;
					}
					if(data != null)
                    {
						return ((NearbySpotListData)data.getParcelable());
                    }
					System.out.println("LOOK: making server request");
					// The source passed here picks the branch that the element's runnable takes.
					currentData = new NearbySpotElement(source);
                                        currentData.initialize();
				} catch (RemoteException e) {
                    e.printStackTrace();
                }
			}
            return null;
	}
	
	@Override
	public void setStage(int stage, int position) {
		// For NEARBYSPOTS, position becomes the element's source, so map and user lookups need
		// NEAR_MAP_CENTER or NEAR_USER, while 0 or more selects the spot-name branch.
		Log.d(TAG, "setStage(" + stage + ", " + position + ")");
                switch (stage) {
                    case MYSPOTS:
                        currentData = new MySpotElement();
                        break;
                    case NEARBYSPOTS:
                        currentData = new NearbySpotElement(position);
                        break;
                    case LEADERBOARD:
                        currentData = new LeaderElement();
                        break;
                }
                // Each initialize starts a fresh fetch thread for the element.
                currentData.initialize();
	}
	
	/**
	 * Lists the member's favorite spots from favoriteSpots.
	 */
	private final class MySpotElement extends EvnolinAdapter.ListElement {
        private final TextView name;
        private final TextView sport;
        private final TextView distance;

        @Override
        public ListElement getInstance(View v) {
            // Row holders use the View constructor, which binds views and has no fetch runnable.
            return new MySpotElement(v);
        }

        public MySpotElement() {
                super(R.layout.listitem_spot, new Runnable() {
			public void run()
			{
				try {
					// The true flag appears only on this fetching call, while getFavoriteSpots
					// passes false to read the cache; favoriteSpots is refreshed before anyone is
					// notified.
					Data data = dataLogger.getData("favorite_spots", FavoriteSpotListData.class, null, true);
					
					//show a dialog with retry and cancel
					if(handleDialogs(data))
                                        {
                                                //set the last fetched data
                                                favoriteSpots = ((FavoriteSpotListData)data.getParcelable()).getFavoriteSpots();
						//if the mylocation overlay is being used, hand off the data
						//otherwise tell the list to update
                                                if(!myLocation.isMyLocationEnabled())
                                                        sendMessageToHandler("update", true);
                                                else
                                                        sendMessageToHandler(mapHandler, FAVORITES_KEY, data.getParcelable());
                                        }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
                    }
            });
            // The fetching instance never binds views, so its view fields stay null.
            name = null;
            sport = null;
            distance = null;
        }

        private MySpotElement(View v) {
                super(R.layout.listitem_spot, null);
                name = (TextView)v.findViewById(R.id.spot_name);
                sport = (TextView)v.findViewById(R.id.spot_sport_location);
                distance = (TextView)v.findViewById(R.id.spot_distance);
        }

        @Override
        public int getCount() {
                return favoriteSpots == null ? 0 : favoriteSpots.length;
        }

        @Override
        public Object getItem(int pos) {
                return favoriteSpots == null ? null : favoriteSpots[pos];
        }



        @Override
        public void fill(View view, int pos) {
                // Only the name is filled; the sport and distance views are looked up but left as
                // inflated.
                name.setText(favoriteSpots[pos].getName());
        }

        @Override
        public void initialize() {
                // A new thread is created on every call, so repeated calls each run the runnable.
                fetchThread = new Thread(fetchRunnable);
                fetchThread.start();
        }

    }
	
	/**
	 * Lists spots near the user, near the map centre or near the current spot, depending on the
	 * source, all read from currentSpot's nearby list.
	 */
	private final class NearbySpotElement extends EvnolinAdapter.ListElement {

    	private final TextView name;
     	private final TextView sport_location;
     	private final TextView distance;
     	private final ImageView image;
     	private final TextView activity;

        @Override
        public ListElement getInstance(View v) {
            return new NearbySpotElement(v);
        }

        public NearbySpotElement(final int source) {
                super(R.layout.listitem_spot, new Runnable() {
			public void run()
			{
				System.out.println("LOOK: ===================== RUNNING RUNNABLE ======================");
				try {
					Data data;
					if(source == NEAR_USER)
					{
						// Read before the cache check and used only to build request parameters
						// when there is a miss.
						Location loc = myLocation.getLastFix();
						//try to get spots for the current region
						data = dataLogger.getData("currentlocation_nearby_spots", NearbySpotListData.class, null, false);
						// Only this branch tries a cache read first. It then fetches with FilterBy
						// 2 and does not replace currentSpot, so the list lands on whatever spot
						// is current.
						if(data == null)
							data = dataLogger.getData("currentlocation_nearby_spots", NearbySpotListData.class, new String[]{"Radius",     Float.toString(mapView.getMapRadius()), "CenterLAT",      Double.toString(loc.getLatitude()),"CenterLON", Double.toString(loc.getLongitude()), "FilterBy", "2","Sport_ID",sportFilter.equals(MapOptions.SPORTS_ALL) ? "" : sportFilter}, true, 3);
					}
					else if(source == NEAR_MAP_CENTER)
					{
						//try to get spots for the current region
						float lat = mapView.getMapCenter().getLatitudeE6()/1E6f;
						float lon = mapView.getMapCenter().getLongitudeE6()/1E6f;
						data = dataLogger.getData("maplocation_nearby_spots", NearbySpotListData.class, new String[]{"Radius", Float.toString(mapView.getMapRadius()), "CenterLAT",  Double.toString(lat),"CenterLON", Double.toString(lon), "FilterBy", "2","Sport_ID",sportFilter.equals(MapOptions.SPORTS_ALL) ? "" : sportFilter}, true, 3);
						currentSpot = new SpotData(lat,lon);
					}
					else
						data = dataLogger.getData(currentSpot.getName() + "_nearbyspots", NearbySpotListData.class, new String[]{"spot_name",currentSpot.getName()}, true);
					
					//show a dialog with retry and cancel
					if(handleDialogs(data))
                    {
						currentSpot.setNearbySpots(((NearbySpotListData)data.getParcelable()).getNearbySpots());
						System.out.println("LOOK: found " + ((NearbySpotListData)data.getParcelable()).getNearbySpots().length + " spots");
						//if the mylocation overlay is being used, hand off the data
						//otherwise tell the list to update
						if(myLocation.isMyLocationEnabled())
							sendMessageToHandler(mapHandler, NEARBY_KEY, data.getParcelable());
						else
							sendMessageToHandler("update", true);
                    }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
                });
            name = null;
            sport_location = null;
            distance = null;
            image = null;
            activity = null;
        }

        private NearbySpotElement(View v) {
            super(R.layout.listitem_spot, null);
            name = (TextView)v.findViewById(R.id.spot_name);
            sport_location = (TextView)v.findViewById(R.id.spot_sport_location);
            distance = (TextView) v.findViewById(R.id.spot_distance);
            image = (ImageView) v.findViewById(R.id.spot_list_image);
            activity = (TextView) v.findViewById(R.id.spot_activity);
        }

        @Override
        public int getCount() {
        	System.out.println("LOOK: getting NearbySpotsElement count");
        	int count = 0;
        	// A null currentSpot gives an empty list instead of failing.
        	if(currentSpot != null)
        	{
        		System.out.println("LOOK: count = " + currentSpot.getNumNearbySpots());
        		count = currentSpot.getNumNearbySpots();
        	}
            return count;
        }
        @Override
        public Object getItem(int pos) {
                return currentSpot.getNearbySpot(pos);
        }

        @Override
        public void fill(View view, int pos) {
                SpotData spot = currentSpot.getNearbySpot(pos);
				//set the image
                imageDownloader.download(Utils.getSpotUrl(parent, spot.getSpotId(), R.string.size_thumb_small),image);
                name.setText(spot.getName());
                // The main sport is the text before the first ", ", for example "Surf, Kite" gives
                // "Surf"; a single sport comes through whole.
                String main_sport = spot.getSports().split(", ", 2)[0];
                sport_location.setText(main_sport + " | " + spot.getCity() + ", " + spot.getState());
                // Miles from the overlay's last fix, formatted with two decimals, for example
                // 3.456 gives "3.46 mi".
                distance.setText(distanceFormatter.format(spot.distanceInMilesFrom(myLocation.getLastFix())) + " mi");
                activity.setText(spot.getTotalMembers() + " Members posted " + spot.getTotalSessions() + " Sessions");
        }

        @Override
        public void initialize() {
                fetchThread = new Thread(fetchRunnable);
                fetchThread.start();
        }

    }
	
	
	/**
	 * Keeps one bitmap slot per leaderboard row. Every slot starts as the generic headshot and is
	 * replaced as pictures load on a fetcher thread.
	 */
	private class ImageDownloader {
		Bitmap[] bitmaps;
		private final Bitmap genericHead;
		private Bitmap leaderPic;
		private Thread fetcher;
		/**
		 * volatile so that cancel on another thread is seen by the fetcher loop between rows.
		 */
		private volatile boolean terminate;
		public ImageDownloader(Resources r)
		{
			genericHead = BitmapFactory.decodeResource(r, R.drawable.noheadshot);
		}
		public void initialize(int max)
		{
			// A fetcher still running for an earlier leaderboard is stopped and waited for first,
			// as both would share the slots, leaderPic and the terminate flag.
			if(fetcher != null)
			{
				cancel();
				try {
					fetcher.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Slots are sized to max, the leaderboard length, and fill indexes them by row
			// position.
			bitmaps = new Bitmap[max];
			for(int i = max - 1; i > -1; i--)
				bitmaps[i] = genericHead;
			
			terminate = false;
			
			fetcher = new Thread(new Runnable()
			{
				public void run()
				{
					// bound is fixed at start, and the loop also stops once terminate is set.
					for(int i = 0, bound = bitmaps.length; i < bound && !terminate; i++)
					{
						try
						{
							//leaders without a picture keep the generic head
							leaderPic = null;
							String location = currentSpot.getLeader(i).getPicUri();
							if(location != null)
							{
								String picId = currentSpot.getLeader(i).getUsername() + "_leaderboardpic";
								// A cached picture for this username is reused; otherwise it is
								// fetched from the leader's URI, stored under a cache-file path on
								// the SD card, and logged for the next time.
								Data data = dataLogger.getData(picId, ImageData.class, null, false);
								if(data == null)
								{
									ImageData picData = new ImageData(location, "/sdcard/evnolin/cachedData/" + picId + ".cache");
									Data picD = new Data(picData, picId, "", picData.getDefaultTTL());
									leaderPic = picData.getImage(true);
									dataLogger.logData(picD);
								}
								else
									leaderPic = ((ImageData)data.getParcelable()).getImage(true);
							}
							if(leaderPic != null)
								bitmaps[i]  = leaderPic;
						}
						catch(RemoteException e)
						{
							e.printStackTrace();
						}
						// Each finished row posts "pic" so the list can redraw with the new
						// bitmap; no message is sent after cancel.
						if(!terminate)
							sendMessageToHandler("pic", true);
					}
				}
					
			});
			fetcher.start();
		}
		public void cancel()
		{
			// The flag stops the loop at its next check; interrupt also wakes the thread if it is
			// blocked.
			terminate = true;
			fetcher.interrupt();
		}
	}
	
	/**
	 * Shows the current spot's leaderboard with rank, score and a picture for each row.
	 */
	private final class LeaderElement extends EvnolinAdapter.ListElement {

    	private final ImageView userPic;
    	private final TextView name;
    	private final TextView rank;
    	private final TextView score; 

        @Override
        public ListElement getInstance(View v) {
            return new LeaderElement(v);
        }

        public LeaderElement() {
                super(R.layout.listitem_leaderboard, new Runnable() {
			public void run()
			{
				try {
					// Keyed by the current spot's name plus "_leaderboard". The loading indicator
					// is dismissed before the outcome is checked, so it closes on failure too.
					Data data = dataLogger.getData(currentSpot.getName() + "_leaderboard", LeaderboardData.class , new String[]{"spot",currentSpot.getName()}, true);
					parent.dismissLoading();
					if(data == null)
					{
						parent.setFailMessage(R.string.spots_details_leaderboards_fail);
						sendMessageToHandler("update", false);
					}
					else
					{
						// An authentication error comes back as a different parcelable and is told
						// apart by its exact class; it shows the server-fail dialog instead of a
						// list.
						if (data.getParcelable().getClass().equals(AuthenticationExceptionData.class)) {
			                                                parent.showServerFailDialog();
									sendMessageToHandler("update", false);
			                } else
			                {
								currentSpot.setLeaderboard(((LeaderboardData)data.getParcelable()).getLeaders());
								// Picture slots are sized to the leaderboard just stored before the
								// list redraws, so fill can index bitmaps by row position.
								downloader.initialize(currentSpot.getLeaderboard().size());
								sendMessageToHandler("update", true);
			                }
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
            userPic = null;
            name = null;
            rank = null;
            score = null;
        }

        private LeaderElement(View v) {
            super(R.layout.listitem_leaderboard, null);
            userPic = (ImageView)v.findViewById(R.id.leader_pic);
            name = (TextView)v.findViewById(R.id.leader_name);
            rank = (TextView)v.findViewById(R.id.leader_rank);
            score = (TextView)v.findViewById(R.id.leader_score);
        }

        @Override
        public int getCount() {
                // Requires currentSpot; the count comes from the leaderboard stored by the fetch.
                return currentSpot.getNumLeaders();
        }
        @Override
        public Object getItem(int pos) {
                return currentSpot.getLeader(pos);
        }

        @Override
        public void fill(View view, int pos) {
                LeaderData leader = currentSpot.getLeader(pos);
                // bitmaps must have been sized by downloader.initialize for this leaderboard;
                // until its picture arrives, a row shows the generic head.
                userPic.setImageBitmap(downloader.bitmaps[pos]);
                name.setText(leader.getUsername());
                // Ranks are 1-based row positions, so row 0 shows "#1".
                rank.setText("#" + Integer.toString(pos+1));
                score.setText(Integer.toString(leader.getScore()));
        }

        @Override
        public void initialize() {
                fetchThread = new Thread(fetchRunnable);
                fetchThread.start();
        }

    }
	
	
	/**
	 * "#.00" keeps exactly two decimals and drops a leading zero, so 0.5 is shown as ".50".
	 */
	static final DecimalFormat distanceFormatter = new DecimalFormat("#.00");
}
