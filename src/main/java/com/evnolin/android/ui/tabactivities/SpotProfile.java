/*
 * Shows one spot's profile as a tabbed screen with a header, built on
 * EvnolinTabActivityWithHeader. The spot id and member id come from the launching intent, with the
 * stored local member id as the fallback. onCreate fetches the spot and its favorite flag before
 * the base class builds the tabs. getTabs then wires five paginated adapters, each loading its own
 * list for the spot, and the header task fetches the spot again and replaces mSpot. Options-menu
 * actions launch posting screens whose results refresh the info tab's adapter.
 */
package com.evnolin.android.ui.tabactivities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnolin.android.PhotoAdapter;
import com.evnolin.android.R;
import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.pojo.PPC_Promotion;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.pojo.Review;
import com.evnolin.android.pojo.Session;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.sessions.PostOrRecordSession;
import com.evnolin.android.ui.activity.HookupLocal;
import com.evnolin.android.ui.activity.PostCommentActivity;
import com.evnolin.android.ui.activity.PostReviewActivity;
import com.evnolin.android.ui.adapter.HookupsBaseAdapter;
import com.evnolin.android.ui.adapter.ReviewsAdapter;
import com.evnolin.android.ui.adapter.SessionsAdapter;
import com.evnolin.android.ui.adapter.SpotProfileActivityAdapter;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivityWithHeader;
import com.evnolin.android.ui.tabmanagement.EvnolinTabPage;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.PhotoUploader;
import com.evnolin.android.utils.TextFormatter;
import com.evnolin.android.utils.UiUtility;
import com.evnolin.android.utils.Utils;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

/**
 * Spot profile activity class.
 */
public class SpotProfile extends EvnolinTabActivityWithHeader {

	/**
	 * Intent extra key for the spot to show; also read by getSpotId.
	 */
	public static final String KEY_SPOT_ID = "spot_id";
	/**
	 * Extra key for the viewing member, also used when opening a Profile for a tapped insider.
	 */
	public static final String KEY_MEMBER_ID = "member_id";
	
	private static final String TAG = SpotProfile.class.getSimpleName();
	
	// Spot information used by all tabs:
	private String mSpotId;
	/**
	 * Set in onCreate and replaced whenever the header task finishes; the menu, the click handlers
	 * and the dialog read its coordinates, contact fields and SpotType.
	 */
	private Spot mSpot;
	/**
	 * Passed to the info tab's adapter; false whenever the favorite query throws.
	 */
	private boolean mIsFavorite;

	/**
	 * Used only as the Member_ID of the favorite query.
	 */
	private String mMemberId;

	// Adapter for the info tab, refreshed after posting something:
	private SpotProfileActivityAdapter mActivityAdapter;

	/**
	 * Holds the uploader from the most recent post-photo action so that onActivityResult can hand
	 * the picked or captured image to that same instance.
	 */
	private PhotoUploader mPhotoUploader;

	/**
	 * Menu item ids matched in onMenuItemSelected; they don't set menu order, which follows the
	 * add calls.
	 */
	private static final int MENUITEM_GET_DIRECTIONS = 0;
	private static final int MENUITEM_POST_SESSION = 1;
	private static final int MENUITEM_ADD_TO_MY_SPOTS = 2;
	private static final int MENUITEM_POST_REVIEW = 3;
	private static final int MENUITEM_POST_PHOTO= 4;
	private static final int MENUITEM_POST_COMMENT = 5;
	
	/**
	 * The spot id and member id must be read first because both downloads below use them as
	 * request parameters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSpotId();
		getMemberId();
		
		
		// Spot and favorite state are fetched before super.onCreate so that getTabs has both by
		// the time the tabs are built. On any parse or I/O failure the stack trace is printed,
		// mSpot stays unset and the screen closes once created, as it has nothing to show.
		try {
			mSpot = Downloader.<Spot>download(this,
					new TypeReference<Spot>() {}, "Spots/GetSpot", 3,
					new String[] { "Spot_ID", mSpotId });
		} catch (JsonParseException e) {
			e.printStackTrace();

		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// The Boolean result is unboxed into the field; any of the three exception types
			// leaves the spot shown as not a favorite rather than failing the screen.
			mIsFavorite = Downloader.<Boolean>download(this, new TypeReference<Boolean>() {}, "Spots/IsFavorite",
					new String[] { "Spot_ID", mSpotId, "Member_ID", mMemberId });
		} catch (JsonParseException e) {
			mIsFavorite = false;
		} catch (JsonMappingException e) {
			mIsFavorite = false;
		} catch (IOException e) {
			mIsFavorite = false;
		}
		
		// getTabs runs inside the base class setup, which is why it must find mSpot already set.
		super.onCreate(savedInstanceState);
		if (mSpot == null) {
			Toast.makeText(this, R.string.server_communication_failed, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Leaves mSpotId null when there is no intent, no extras or no spot_id key.
	 */
	private void getSpotId() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(KEY_SPOT_ID)) {
					mSpotId = extras.getString(KEY_SPOT_ID);
				}
			}
		}
	}
	
	/**
	 * A member_id extra wins even when its value is null, because only the key's presence is
	 * checked.
	 */
	private void getMemberId() {
		Intent intent = getIntent();
		boolean gotMemberIdExtra = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(KEY_MEMBER_ID)) {
					mMemberId = extras.getString(KEY_MEMBER_ID);
					Log.d(TAG, "reading member id from bundle: " + mMemberId);
					gotMemberIdExtra = true;
				}
			}
		}
		
		// The local member id is stored under the key_member_id preference, with an empty string
		// as the default.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String myMemberId = preferences.getString(
				getString(R.string.key_member_id), "");
		
		// if no member id given, use the local one
		if (!gotMemberIdExtra) {
			// With no extra, the favorite query runs for the local member.
			mMemberId = myMemberId;
		}
	}	

	@Override
	protected EvnolinTabPage[] getTabs() {
		// Without its spot the screen gets no tabs; onCreate then closes it.
		if (mSpot == null) {
			return new EvnolinTabPage[0];
		}
		// Tab 1: Info
		mActivityAdapter = new SpotProfileActivityAdapter(this, mSpot,
				GuidParameter.Spot, mSpot.Lat, mSpot.Lon, mIsFavorite,
				"ActivityFeed/getActivityFeedBySpot");

		// See declaration of HookupsBaseAdapter, which we extend with anonymous class
		HookupsBaseAdapter hookupsAdapter = new HookupsBaseAdapter(this) {
			// The request sends only the spot id, so each call asks for the same hookups list
			// whatever currentOffset is.
			@Override
			public Paginated<PPC_Promotion> downloadNextPage(int currentOffset)
					throws Exception {
				return Downloader
						.download(SpotProfile.this,
								new TypeReference<ResultSet<PPC_Promotion>>() {
								}, "Hookups/GetHookupsBySpot",
								new String[] { "Spot_ID", mSpotId });
			}

			@Override
			public void onItemClick(int position, PPC_Promotion data) {
				// The click is reported with the promotion id before HookupLocal opens with the
				// whole promotion as an extra.
				JsonRequest.trackClick(SpotProfile.this, data.PPC_Promotion_ID);
				Intent intent = new Intent(SpotProfile.this, HookupLocal.class);
				intent.putExtra(HookupLocal.KEY_PPC_PROMOTION, data);
				startActivity(intent);
			}

			@Override
			protected boolean needsGps() {
				// Hookups for a spot are tied to the spot rather than to the device's location.
				return false;
			}
		};

		// See declaration of SessionsAdapter, which we extend with anonymous class
		PaginatedAdapter<Session> sessionsAdapter = new SessionsAdapter(this,
				GuidParameter.Spot, mSpotId, "Sessions/GetSessionsBySpot") {
			@Override
			protected int getEmptyLayoutId() {
				return R.layout.empty_spot_sessions;
			}
		};

		// See declaration of ReviewsAdapter, which we extend with anonymous class
		PaginatedAdapter<Review> reviewsAdapter = new ReviewsAdapter(this) {
			@Override
			public Paginated<Review> downloadNextPage(int currentPage)
					throws Exception {
				// The current page and the literal 4 go to Downloader alongside the Spot_ID pair.
				return Downloader.download(SpotProfile.this,
						new TypeReference<ResultSet<Review>>() {
						}, "Reviews/GetReviewsBySpot", currentPage,
						4, new String[] { "Spot_ID", mSpotId });
			};
		};
		
		// See declaration of PaginatedAdapter, which we extend with anonymous class
		PaginatedAdapter<Member> insidersAdapter = new PaginatedAdapter<Member>(
				this, R.layout.gridview_item_member) {

			@Override
			public void onItemClick(int position, Member data) {
				Intent intent = new Intent(SpotProfile.this, Profile.class);
				intent.putExtra(KEY_MEMBER_ID, data.Member_ID);
				startActivity(intent);
			}

			// Fills one grid cell per member: a headshot thumbnail fetched asynchronously by
			// member id, the public label, and the city and state joined by TextFormatter.
			@Override
			public View setMainView(int position, View inflatedView, ViewGroup parent,
					Member data) {
				ImageView image = (ImageView) inflatedView.findViewById(R.id.photo);
				TextView textName = (TextView) inflatedView.findViewById(R.id.textName);
				TextView textCityState = (TextView) inflatedView.findViewById(R.id.textCityState);
				UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(SpotProfile.this);
				mImageDownloader.download(uriBuilder.getThumb(data.Member_ID), image);
				
				textName.setText(data.PublicLabel);
				textCityState.setText(TextFormatter.getFormattedLocation(data.City, data.State));
				return inflatedView;
			}

			@Override
			public Paginated<Member> downloadNextPage(int currentPage)
					throws Exception {
				// The same request shape as reviews, with 2 in place of 4.
				return Downloader.download(
						SpotProfile.this,
						new TypeReference<ResultSet<Member>>() {
						}, "Spots/GetMembers", currentPage,
						2, new String[] { "Spot_ID",
						mSpotId });
			}
			
			@Override
			protected int getEmptyLayoutId() {
				return R.layout.empty_spot_members;
			}
		};
		
		// Photos tab
		// see declaration of PhotoAdapter, which we extend with anonymous class
		PhotoAdapter photoAdapter = new PhotoAdapter(this, GuidParameter.Spot, mSpotId, "Spots/GetMedia") {
			@Override
			protected int getEmptyLayoutId() {
				return R.layout.empty_spot_photos;
			}
		};

		EvnolinTabPage secondPage;

		// SpotType 0 gets a sessions tab; every other value, including 1 for business spots, gets
		// a hookups tab in the second slot.
		if (mSpot.SpotType == 0) {
			secondPage = new EvnolinTabPage(this, "Session",
					R.string.tab_sessions, R.drawable.selector_tab_profile_sessions,
					R.layout.page_profile, sessionsAdapter);
		} else {
			secondPage = new EvnolinTabPage(this, null, R.string.tab_hookups,
					R.drawable.selector_tab_hookups, R.layout.page_profile,
					hookupsAdapter);
		}

		// The tab order is fixed: info, sessions or hookups, reviews, photos, insiders; only
		// photos and insiders use the image-grid layout.
		return new EvnolinTabPage[] {
				// Info
				new EvnolinTabPage(this, null, R.string.tab_info,
						R.drawable.selector_tab_profile_activity, R.layout.page_profile,
						mActivityAdapter),
						// Sessions (non-business only), otherwise hookups
						secondPage,
						// Reviews
						new EvnolinTabPage(this, "Review", R.string.tab_reviews,
								R.drawable.selector_tab_reviews, R.layout.page_profile,
										reviewsAdapter),
										// Photos
										new EvnolinTabPage(this, "Photo", R.string.tab_photos,
												R.drawable.selector_tab_profile_photos,
												R.layout.page_image_grid,
												photoAdapter),
												// Insiders
												new EvnolinTabPage(this, "Member", R.string.tab_members,
														R.drawable.selector_tab_members, R.layout.page_image_grid,
														insidersAdapter) };
	}

	@Override
	protected HeaderDownloadTask<?>[] getDownloadTasks() {
		// A single header task: it reloads the spot with the same request as onCreate and fills
		// the header once the data arrives.
		return new HeaderDownloadTask<?>[] { new HeaderDownloadTask<Spot>() {

			@Override
			protected Spot downloadHeaderData() throws Exception {
				return Downloader.<Spot> download(SpotProfile.this,
						new TypeReference<Spot>() {
						}, "Spots/GetSpot", 3,
						new String[] { "Spot_ID", mSpotId });
			}

			@Override
			protected void onHeaderDataDownloaded(Spot data) {
				setTitlebarText(data.Name);

				String profileInfo = TextFormatter.getFormattedLocation(data.City, data.State);

				((TextView) findViewById(R.id.profile_username)).setText(data.Name);
				((TextView) findViewById(R.id.textLocation)).setText(profileInfo);

				((RatingBar) findViewById(R.id.ratingBar)).setRating(data.AverageReviewsRating);
				((TextView) findViewById(R.id.textRatingAverage)).setText(String.format("%1.1f", data.AverageReviewsRating));

				((TextView) findViewById(R.id.text_profile_usersports)).setText(data.Sports);

				ImageView image = ((ImageView) findViewById(R.id.profile_picture));
				// The header photo URL is built from mSpotId and the headshot size string, not
				// from the downloaded spot.
				mImageDownloader.download(Utils.getSpotUrl(SpotProfile.this, mSpotId, R.string.size_headshot), image);
				
				
				// Swapping in the fresh spot means later menu actions and click handlers use the
				// header's data, not the copy from onCreate.
				SpotProfile.this.mSpot = data;

			}

		} };

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.NONE as the order puts items in insertion order, so "Post session" comes first
		// although its id is 1.
		menu.add(Menu.NONE, MENUITEM_POST_SESSION, Menu.NONE, "Post session")
			.setIcon(android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENUITEM_GET_DIRECTIONS, Menu.NONE, "Get directions")
			.setIcon(android.R.drawable.ic_menu_directions);
		menu.add(Menu.NONE, MENUITEM_ADD_TO_MY_SPOTS, Menu.NONE, "Add to my spots")
			.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENUITEM_POST_REVIEW, Menu.NONE, "Post review")
			.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(Menu.NONE, MENUITEM_POST_PHOTO, Menu.NONE, "Post photo")
			.setIcon(android.R.drawable.ic_menu_camera);
		menu.add(Menu.NONE, MENUITEM_POST_COMMENT, Menu.NONE, "Post comment")
			.setIcon(android.R.drawable.ic_menu_share);
		
		// Returning true shows the menu.
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// Every branch returns true, including unknown ids, so the selection always counts as
		// handled.
		switch (item.getItemId()) {
		case MENUITEM_GET_DIRECTIONS:
			Utils.getDirectionsTo(this, mSpot.Lat, mSpot.Lon);
			break;
		case MENUITEM_ADD_TO_MY_SPOTS:
			JsonRequest.addSpotToFavorites(this, mSpotId);
			break;
		case MENUITEM_POST_PHOTO:
			// A new uploader per selection; the field keeps it for the image result that comes
			// back later.
			mPhotoUploader = new PhotoUploader(this, GuidParameter.Spot,
					mSpotId);
			mPhotoUploader.showPostPhotoOptions();
			break;
		case MENUITEM_POST_REVIEW:
			Intent intent = new Intent(this, PostReviewActivity.class);
			intent.putExtra(PostReviewActivity.KEY_GUID, mSpotId);
			intent.putExtra(PostReviewActivity.KEY_GUID_PARAMETER,
					GuidParameter.Spot);
			// The enum's ordinal serves as the request code, and onActivityResult compares it the
			// same way.
			startActivityForResult(intent,
					ActivityResult.Review.ordinal());
			
			break;
		case MENUITEM_POST_SESSION:
			// mSpot may still be null, so the session screen, which needs the spot's name, opens
			// only once it is set.
			if (mSpot != null) {
				Intent intentSession = new Intent(this,
						PostOrRecordSession.class);
				intentSession.putExtra(PostOrRecordSession.KEY_SPOT_NAME,
						mSpot.Name);
				intentSession.putExtra(PostOrRecordSession.KEY_SPOT_GUID,
						mSpotId);
				startActivityForResult(intentSession,
						ActivityResult.Session.ordinal());
			} else {
				Toast.makeText(this, "Please wait for loading to complete",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case MENUITEM_POST_COMMENT:
			Intent intentPostSpotComment = new Intent(SpotProfile.this,
					PostCommentActivity.class);
			intentPostSpotComment.putExtra(PostCommentActivity.KEY_GUID,
					mSpotId);
			intentPostSpotComment.putExtra(
					PostCommentActivity.KEY_GUID_PARAMETER_TYPE,
					GuidParameter.Spot);
			startActivityForResult(intentPostSpotComment,
					ActivityResult.Comment.ordinal());
			break;
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == ActivityResult.Comment.ordinal()) {
				refresh();
			} else if (requestCode == ActivityResult.Session.ordinal()) {
				refresh();
			} else if (requestCode == ActivityResult.Review.ordinal()) {
				refresh();
			} else if (requestCode == ActivityResult.RequestCodePickImage
					.ordinal()
					|| requestCode == ActivityResult.TakePicture.ordinal()) {
				// Photo results come from the pick or capture the uploader started; it receives
				// them before the info tab refreshes.
				mPhotoUploader.onActivityResult(requestCode, resultCode, data);
				refresh();
			}
		}
	}

	/**
	 * Only the info tab's activity feed reloads; the other tabs keep their loaded pages.
	 */
	private void refresh() {
		mActivityAdapter.refresh();
	}
	
	@Override
	protected int getTitlebarTextId() {
		return R.string.tab_activity_spot_profile;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_page_spot_profile;
	}

	/**
	 * Public with a View argument, the form Android's layout onClick attribute calls; uses the
	 * coordinates of the spot last loaded.
	 */
	public void onDirectionsClicked(View v) {
		Log.d("Info", "Directions Clicked (onClick=)");
		Utils.getDirectionsTo(this, mSpot.Lat, mSpot.Lon);
	}

	public void onPhoneClicked(View v) {
		Log.d("Info", "Phone Clicked (onClick=)");
		// ACTION_DIAL opens the dialer with the number filled in but doesn't place the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		Uri u = Uri.parse("tel:"+mSpot.PhoneNumber);
		callIntent.setData(u);
		startActivity(callIntent);
	}

	public void onWebClicked(View v) {
		Log.d("Info", "Web Clicked (onClick=)");
		// The stored website is put after an http scheme, so the value is expected to have no
		// scheme of its own.
		Uri u = Uri.parse("http://"+mSpot.Website);
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(u);
		startActivity(webIntent);

		
	}

	public void onEmailClicked(View v) {
		Log.d("Info", "Email Clicked (onClick=");
		// EXTRA_EMAIL takes an array, here with one recipient, and the chooser lets the user pick
		// the mail app.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { mSpot.EmailAddress });
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class is asked first; this class builds a dialog only when that returns null
		// and the id is the spot post-something dialog.
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null && id == EvnolinTabActivity.DialogEnum.DIALOG_POST_SOMETHING_SPOT.ordinal()) {
			// POST SOMETHING logic
			mPhotoUploader = new PhotoUploader(this, GuidParameter.Spot,
					mSpotId);
			
			// spot type 1 is a business spot
			if (mSpot.SpotType == 1) {
				// Business spots get a dialog built from the uploader and spot id; others also
				// pass the spot's name.
				dialog = UiUtility.getPostSomethingSpotDialogBusiness(this,
						mPhotoUploader, mSpotId);
			} else {
				dialog = UiUtility.getPostSomethingSpotDialogNonBusiness(this,
						mPhotoUploader, mSpotId, mSpot.Name);
			}
		}

		// Any id this class and the base class don't handle yields null.
		return dialog;
	}
}
