/*
 * Shows one member's profile as a tabbed screen: a header with name, age, location, photo and
 * sports list, plus five paged lists (activity feed, spots, sessions, photos, followed brands).
 * The member id and starting tab are read from the launching Intent before the base class runs its
 * onCreate. When no id is given, the member id stored in default preferences is used. mIsMyProfile
 * records whether the profile is the viewer's own; it picks the empty-list layouts, the menu items
 * and the post dialog. Results from comment, session and photo screens come back through
 * onActivityResult and reload the activity feed.
 */
package com.evnolin.android.ui.tabactivities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnolin.android.PhotoAdapter;
import com.evnolin.android.R;
import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.pojo.Spot;
import com.evnolin.android.ui.activity.PostCommentActivity;
import com.evnolin.android.ui.adapter.ProfileActivityAdapter;
import com.evnolin.android.ui.adapter.SessionsAdapter;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivityWithHeader;
import com.evnolin.android.ui.tabmanagement.EvnolinTabPage;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.PhotoUploader;
import com.evnolin.android.utils.TextFormatter;
import com.evnolin.android.utils.UiUtility;
import com.evnolin.android.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

public class Profile extends EvnolinTabActivityWithHeader {
	/**
	 * Intent extra holding the id of the member to show; without it the screen shows the viewer's
	 * own profile.
	 */
	public static final String KEY_MEMBER_ID = "member_id";
	/**
	 * Intent extra holding the index of the tab to open first; it defaults to 0 when absent.
	 */
	public static final String INITIAL_TAB = "initial_tab";

	private static final String TAG = Profile.class.getSimpleName();
	private String mMemberId;
	private int mInitialTab;
	/**
	 * True when the shown member id equals the id stored in preferences; set once by getMemberId.
	 */
	private boolean mIsMyProfile;

	/**
	 * Kept as a field because refresh() reloads only this adapter after a post.
	 */
	ProfileActivityAdapter mActivityAdapter;

	public EvnolinTabPage[] mTabPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These two run before super.onCreate so mMemberId, mIsMyProfile and mInitialTab are
		// already set for anything the base onCreate builds, such as the tab adapters that capture
		// mMemberId.
		getMemberId();
		getInitialTab();

		super.onCreate(savedInstanceState);

		// TabHost ignores an index below 0 or at or past the tab count, so a bad INITIAL_TAB
		// leaves the tab the base class chose.
		TabHost tabHost = getTabHost();
		tabHost.setCurrentTab(mInitialTab);
	}

	private void getInitialTab() {
		mInitialTab = 0;
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(INITIAL_TAB)) {
				mInitialTab = extras.getInt(INITIAL_TAB);
			}
		}
	}

	/**
	 * Example: an extra "A" with stored id "B" shows member A with mIsMyProfile false. With no
	 * extra, mMemberId becomes the stored id, so mIsMyProfile is true.
	 */
	private void getMemberId() {
		Intent intent = getIntent();
		boolean gotMemberIdExtra = false;

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(KEY_MEMBER_ID)) {
				mMemberId = extras.getString(KEY_MEMBER_ID);
				Log.d(TAG, "reading member id from bundle: " + mMemberId);
				gotMemberIdExtra = true;
			}
		}

		// The stored id is read even when an extra was given, because the ownership test below
		// needs it.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String myMemberId = preferences.getString(getString(R.string.key_member_id), "");
		if (!gotMemberIdExtra) {
			mMemberId = myMemberId;
		}
		mIsMyProfile = myMemberId.equals(mMemberId);
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	@Override
	protected EvnolinTabPage[] getTabs() {
		// Activity feed for this member, queried by member guid.
		mActivityAdapter =
				new ProfileActivityAdapter(this, mMemberId, GuidParameter.Member,
						"ActivityFeed/GetActivityFeedByMember");

		// Paged list of spots where the member posted; tapping a row opens that spot's profile.
		PaginatedAdapter<Spot> spotsAdapter =
				new PaginatedAdapter<Spot>(this, R.layout.listitem_profile_spot) {
					@Override
					public void onItemClick(int position, Spot data) {
						Intent intent = new Intent(Profile.this, SpotProfile.class);
						intent.putExtra(SpotProfile.KEY_SPOT_ID, data.Spot_ID);
						Profile.this.startActivity(intent);
					}

					@Override
					public View setMainView(int position, View inflatedView, ViewGroup parent,
							Spot data) {
						TextView spotname = (TextView) inflatedView.findViewById(R.id.textSpotName);
						TextView spotInfo = (TextView) inflatedView.findViewById(R.id.textSpotInfo);
						TextView spotStats =
								(TextView) inflatedView.findViewById(R.id.textSpotStats);
						ImageView image = (ImageView) inflatedView.findViewById(R.id.imageView1);

						spotname.setText(data.Name);
						// Reads nested myActivity and totalActivity objects of each Spot without
						// null checks, so the server data must carry both.
						spotInfo.setText(data.myActivity.getFormattedActivity());
						StringBuilder stats = new StringBuilder();
						// Example: TotalMembers 3 and TotalSessions 7 give "3 Members posted 7
						// Sessions".
						stats.append(data.totalActivity.TotalMembers).append(" Members posted ")
								.append(data.totalActivity.TotalSessions)
								.append(" Sessions");
						spotStats.setText(stats);
						mImageDownloader.download(Utils
								.getSpotUrl(Profile.this, data.Spot_ID, R.string.size_thumb_small),
								image);
						return inflatedView;
					}

					@Override
					public Paginated<Spot> downloadNextPage(int nextPageNumber) throws Exception {
						// Fetches page nextPageNumber, passing the member id as the Member_ID
						// request parameter.
						return Downloader.download(Profile.this,
								new TypeReference<ResultSet<Spot>>() {
								}, "Spots/GetSpotsByMember", nextPageNumber, 4, new String[] {
										"Member_ID", mMemberId });
					}

					@Override
					protected int getEmptyLayoutId() {
						// Other members' profiles get 0 instead of the own-profile prompt layout
						// when the list is empty.
						return (mIsMyProfile) ? R.layout.empty_my_profile_spots : 0;
					}
				};

		// Sessions list filtered by this member; only the empty layout differs from the base
		// adapter.
		SessionsAdapter sessionsAdapter =
				new SessionsAdapter(this, GuidParameter.Member, mMemberId) {
					@Override
					protected int getEmptyLayoutId() {
						return (mIsMyProfile) ? R.layout.empty_my_profile_sessions : 0;
					}
				};

		// Grid of brands the member follows; tapping one opens BrandProfile for that brand's
		// member id.
		PaginatedAdapter<Member> brandsAdapter =
				new PaginatedAdapter<Member>(this, R.layout.gridview_item_photo_large) {
					@Override
					public void onItemClick(int position, Member data) {
						Intent intent = new Intent(Profile.this, BrandProfile.class);
						intent.putExtra(BrandProfile.KEY_MEMBER_ID, data.Member_ID);
						Profile.this.startActivity(intent);
					}

					@Override
					public View setMainView(int position, View inflatedView, ViewGroup parent,
							Member data) {
						// The item layout's root is cast straight to ImageView, so that layout
						// must be a bare ImageView.
						ImageView image = (ImageView) inflatedView;
						// Anonymous subclass only to pick the medium thumb size for the headshot
						// URL.
						UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(Profile.this) {
							@Override
							protected int getThumbSizeStringId() {
								return R.string.size_medium;
							}
						};

						mImageDownloader.download(uriBuilder.getThumb(data.Member_ID), image);
						return inflatedView;
					}

					@Override
					public Paginated<Member> downloadNextPage(int nextPageNumber) throws Exception {
						return Downloader.download(Profile.this,
								new TypeReference<ResultSet<Member>>() {
								}, "Members/GetBrandsFollowing", nextPageNumber, 0, new String[] {
										"Member_ID", mMemberId });
					}

					@Override
					protected int getEmptyLayoutId() {
						return (mIsMyProfile) ? R.layout.empty_my_profile_brands : 0;
					}
				};

		// Photo grid of media posted by this member.
		PhotoAdapter photoAdapter =
				new PhotoAdapter(this, GuidParameter.Member, mMemberId, "Media/GetMediaByMember") {
					@Override
					protected int getEmptyLayoutId() {
						return (mIsMyProfile) ? R.layout.empty_my_profile_photos : 0;
					}
				};

		// Tab order is info, spots, sessions, photos, brands.
		mTabPages =
				new EvnolinTabPage[] {
						new EvnolinTabPage(this, null, R.string.tab_info,
								R.drawable.selector_tab_profile_activity, R.layout.page_profile,
								mActivityAdapter),
						new EvnolinTabPage(this, "Spot", R.string.tab_spots,
								R.drawable.selector_tab_profile_spots, R.layout.page_profile,
								spotsAdapter),
						new EvnolinTabPage(this, "Session",
								R.string.tab_sessions, R.drawable.selector_tab_profile_sessions,
								R.layout.page_profile, sessionsAdapter),
						new EvnolinTabPage(this, "Photo", R.string.tab_photos,
								R.drawable.selector_tab_profile_photos, R.layout.page_image_grid,
								photoAdapter),
						new EvnolinTabPage(this, "Brand",
								R.string.tab_profile_brands, R.drawable.selector_tab_profile_brands,
								R.layout.page_image_grid_large, brandsAdapter), };

		return mTabPages;
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	@Override
	protected HeaderDownloadTask<?>[] getDownloadTasks() {
		// A single header task loads the member; the sports list is fetched only after it
		// succeeds.
		HeaderDownloadTask<?>[] tasks = {
			new HeaderDownloadTask<Member>() {
				@Override
				protected Member downloadHeaderData() throws Exception {
					return Downloader.download(Profile.this, new TypeReference<Member>() {
					}, "Members/GetMember", 2, new String[] { "Member_ID", mMemberId });
				}

				@Override
				protected void onHeaderDataDownloaded(Member data) {
					// The title bar starts from an empty string resource and is filled here with
					// the member's public label.
					setTitlebarText(data.PublicLabel);

					// Example: an age of 30 gives "Age 30 from " followed by the formatted city
					// and state.
					String profileInfo =
							"Age " + data.calculateAge() + " from "
									+ TextFormatter.getFormattedLocation(data.City, data.State);

					((TextView) findViewById(R.id.profile_username)).setText(data.PublicLabel);
					((TextView) findViewById(R.id.text_profile_userinfo)).setText(profileInfo);
					ImageView image = (ImageView) findViewById(R.id.profile_picture);
					// The headshot URL is built from mMemberId, the id that was requested, not
					// from a field of the returned data.
					mImageDownloader.download(
							Utils.getHeadshotUrl(Profile.this, mMemberId, R.string.size_headshot),
							image);

					// Started from the first task's callback, so the sports text loads after the
					// header data and again on every header download.
					new HeaderDownloadTask<String>() {
						@Override
						protected String downloadHeaderData() throws Exception {
							return Downloader.download(Profile.this, new TypeReference<String>() {
							}, "Members/GetSportsList", 0, new String[] { "Member_ID", mMemberId });
						}

						@Override
						protected void onHeaderDataDownloaded(String data) {
							((TextView) findViewById(R.id.text_profile_usersports)).setText(data);
						}
					}.execute();
				}
			}
		};

		return tasks;
	}

	/**
	 * Ids shared by onCreateOptionsMenu and onMenuItemSelected; MENUITEM_POST_COMMENT is labelled
	 * differently on one's own profile.
	 */
	private static final int MENUITEM_FOLLOW = 0, MENUITEM_POST_COMMENT = 1, MENUITEM_POST_PHOTO = 2;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Others' profiles offer follow and comment; one's own offers a status update and a photo
		// post.
		if (!mIsMyProfile) {
			menu.add(0, MENUITEM_FOLLOW, 0, R.string.menu_follow_member).setIcon(
					android.R.drawable.ic_menu_add);
			menu.add(0, MENUITEM_POST_COMMENT, 0, "Post comment").setIcon(android.R.drawable.ic_menu_share);
		} else {
			menu.add(0, MENUITEM_POST_COMMENT, 0, "Post update").setIcon(android.R.drawable.ic_menu_share);
			menu.add(0, MENUITEM_POST_PHOTO, 0, "Post photo").setIcon(android.R.drawable.ic_menu_camera);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENUITEM_FOLLOW:
			JsonRequest.followMember(this, mMemberId);
			break;
		case MENUITEM_POST_COMMENT: {
			Intent intent = new Intent(this, PostCommentActivity.class);
			intent.putExtra(PostCommentActivity.KEY_GUID, mMemberId);
			intent.putExtra(PostCommentActivity.KEY_GUID_PARAMETER_TYPE, GuidParameter.Member);
			// The request code is the Comment ordinal, which onActivityResult matches to refresh
			// the feed.
			startActivityForResult(intent, EvnolinTabActivity.ActivityResult.Comment.ordinal());
			break;
		}
		case MENUITEM_POST_PHOTO:
			// A new uploader replaces any earlier one; onActivityResult forwards picture results
			// to whichever is current.
			mPhotoUploader = new PhotoUploader(this);
			mPhotoUploader.showPostPhotoOptions();
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles the result first; this override then only reacts to RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == EvnolinTabActivity.ActivityResult.Comment.ordinal()) {
				refresh();
			} else if (requestCode == EvnolinTabActivity.ActivityResult.Session.ordinal()) {
				refresh();
			} else if (requestCode == EvnolinTabActivity.ActivityResult.RequestCodePickImage.ordinal()
					|| requestCode == EvnolinTabActivity.ActivityResult.TakePicture.ordinal()) {
				mPhotoUploader.onActivityResult(requestCode, resultCode, data);
				refresh();
			}
		}
	}

	/**
	 * Only the activity feed reloads; the other tabs keep their loaded pages.
	 */
	private void refresh() {
		mActivityAdapter.refresh();
	}

	@Override
	protected int getTitlebarTextId() {
		return R.string.empty;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_page_profile;
	}

	private PhotoUploader mPhotoUploader;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The base class gets the first chance to build any dialog; the member post dialog is
		// built here only when it returns null.
		Dialog dialog = super.onCreateDialog(id);
		
		if (dialog == null && id == EvnolinTabActivity.DialogEnum.DIALOG_MEMBER_POST.ordinal()) {
			if (mIsMyProfile) {
				// As on the landing screen, the dialog's photo entry gets the uploader that
				// onActivityResult forwards to.
				mPhotoUploader = new PhotoUploader(this);
				dialog = UiUtility.getPostSomethingDialog(Profile.this, mPhotoUploader);
			} else {
				// Others' profiles get a dialog tied to the shown member's id instead of the photo
				// uploader.
				dialog = UiUtility.getMemberPostDialog(this, mMemberId);
			}
		}
		return dialog;
	}
}
