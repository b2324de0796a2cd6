/*
 * Shows one brand's profile as a tabbed screen with a header. The brand's member id comes from the
 * launching intent, and onCreate fetches that Member ahead of super.onCreate, so both mMemberId
 * and mBrand are set before the base class setup runs. getTabs builds one paginated adapter per
 * tab, each downloading pages from its own endpoint keyed on mMemberId. The header task fetches
 * the member again, fills the header views and the info adapter, then starts a second task for the
 * sports line. Menu actions and OK results from comment or review screens feed back into this
 * screen; those results reload the activity feed.
 */
package com.evnolin.android.ui.tabactivities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnolin.android.PhotoAdapter;
import com.evnolin.android.R;
import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Comment;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.GuidParameter;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.pojo.Review;
import com.evnolin.android.ui.activity.PostReviewActivity;
import com.evnolin.android.ui.adapter.BrandActivityAdapter;
import com.evnolin.android.ui.adapter.InfoAdapterBrandProfile;
import com.evnolin.android.ui.adapter.ReviewsAdapter;
import com.evnolin.android.ui.tabmanagement.HeaderDownloadTask;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivityWithHeader;
import com.evnolin.android.ui.tabmanagement.EvnolinTabPage;
import com.evnolin.android.utils.DateFormatter;
import com.evnolin.android.utils.JsonRequest;
import com.evnolin.android.utils.TextFormatter;
import com.evnolin.android.utils.UiUtility;
import com.evnolin.android.utils.Utils;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.type.TypeReference;

public class BrandProfile extends EvnolinTabActivityWithHeader {

	/**
	 * Intent extra key under which callers such as Brands put the brand's member id.
	 */
	public static final String KEY_MEMBER_ID = "member_id";

	/**
	 * Item ids for the options menu, matched again in the switch of onMenuItemSelected, so the two
	 * values must stay distinct.
	 */
	private static final int MENUITEM_BECOME_AN_INSIDER = 0;
	private static final int MENUITEM_POST_REVIEW = 1;
	/**
	 * Null when the intent has no member_id extra; otherwise sent as the Member_ID parameter of
	 * every download on this screen.
	 */
	private String mMemberId;
	/**
	 * Null when the first download in onCreate throws any of the three caught exceptions; handed
	 * as is to BrandActivityAdapter.
	 */
	private Member mBrand;
	/**
	 * Kept as a field so refresh() can reload the activity tab after a comment or review is
	 * posted.
	 */
	private BrandActivityAdapter mActivityAdapter;
	/**
	 * Created in getTabs but filled only later by the header callback through setMember; that
	 * callback dereferences it, so getTabs must have run by then.
	 */
	private InfoAdapterBrandProfile mInfoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first, because the download below sends mMemberId as its Member_ID value.
		getMemberId();

		try {

			TypeReference<Member> typeRef = new TypeReference<Member>() {
			};
			// A parse, mapping or IO failure leaves mBrand null instead of aborting the screen,
			// and super.onCreate still runs.
			mBrand = Downloader.download(this, typeRef, "Members/GetMember",
					2, "Member_ID", mMemberId);
		} catch (JsonParseException e) {
			mBrand = null;
		} catch (JsonMappingException e) {
			mBrand = null;
		} catch (IOException e) {
			mBrand = null;
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The base class gets the first chance; a dialog is built here only when it returns null
		// and the id is DIALOG_BRAND_POST, otherwise super's result (possibly null) is returned.
		Dialog dialog = super.onCreateDialog(id, args);
		if (dialog == null
				&& id == EvnolinTabActivity.DialogEnum.DIALOG_BRAND_POST.ordinal()) {
			dialog = UiUtility.getBrandPostDialog(this, mMemberId);
		}
		return dialog;
	}

	/**
	 * A missing intent, missing extras or missing key all leave mMemberId untouched, which is null
	 * on a fresh activity.
	 */
	private void getMemberId() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(KEY_MEMBER_ID)) {
					mMemberId = extras.getString(KEY_MEMBER_ID);
				}
			}
		}
	}

	/**
	 * The returned array order is the tab order: activity, updates, reviews, photos, insiders.
	 */
	protected EvnolinTabPage[] getTabs() {

		mInfoAdapter = new InfoAdapterBrandProfile(this, getTabHost());

		PaginatedAdapter<Comment> updatesAdapter = new PaginatedAdapter<Comment>(
				this, R.layout.listitem_comment) {

			@Override
			public View setMainView(int position, View inflatedView,
					ViewGroup parent, Comment data) {
				// set up the ui
				TextView textBody = (TextView) inflatedView
						.findViewById(R.id.body);
				TextView textDate = (TextView) inflatedView
						.findViewById(R.id.date);

				textBody.setText(data.Body);
				// The date is prefixed, giving text such as "Posted " followed by the formatted
				// CreatedDate.
				textDate.setText("Posted "
						+ DateFormatter.getFormattedDateTime(data.CreatedDate));

				return inflatedView;
			}

			@Override
			public void onItemClick(int position, Comment data) {
				// do nothing
			}

			@Override
			public Paginated<Comment> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Comment>> typeReference = new TypeReference<ResultSet<Comment>>() {
				};
				// Passes mMemberId twice, once as Member_ID and once as PostedBy.
				return Downloader.download(BrandProfile.this, typeReference,
						"Comments/GetCommentsByMember", nextPageNumber, 0,
						"Member_ID", mMemberId, "PostedBy", mMemberId);
			}
		};

		ReviewsAdapter reviewsAdapter = new ReviewsAdapter(this) {

			@Override
			public Paginated<Review> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Review>> typeReference = new TypeReference<ResultSet<Review>>() {
				};
				return Downloader.download(BrandProfile.this, typeReference,
						"Reviews/GetReviewsByMember", nextPageNumber, 4,
						"Member_ID", mMemberId);
			}
		};

		// Insiders grid of follower thumbnails; tapping one opens that member's Profile.
		PaginatedAdapter<Member> insidersAdapter = new PaginatedAdapter<Member>(
				this, R.layout.gridview_item_photo) {

			@Override
			public View setMainView(int position, View inflatedView,
					ViewGroup parent, Member data) {
				ImageView image = (ImageView) inflatedView
						.findViewById(R.id.photo);

				UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(
						BrandProfile.this);

				// The thumbnail comes from the row's own Member_ID, not from the brand's id.
				String thumbUri = uriBuilder.getThumb(data.Member_ID);
				mImageDownloader.download(thumbUri, image);

				return inflatedView;
			}

			@Override
			public void onItemClick(int position, Member data) {
				Intent intent = new Intent(BrandProfile.this, Profile.class);
				intent.putExtra(Profile.KEY_MEMBER_ID, data.Member_ID);
				startActivity(intent);
			}

			@Override
			public Paginated<Member> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Member>> typeReference = new TypeReference<ResultSet<Member>>() {
				};
				return Downloader.download(BrandProfile.this, typeReference,
						"Members/GetFollowers", nextPageNumber, 0, "Member_ID",
						mMemberId);
			}
		};

		// Receives mBrand, which is null when the download in onCreate failed.
		mActivityAdapter = new BrandActivityAdapter(this, mMemberId,
				GuidParameter.Member, "ActivityFeed/GetActivityFeedByMember",
				mBrand);

		return new EvnolinTabPage[] {

				new EvnolinTabPage(this, null, R.string.tab_info,
						R.drawable.selector_tab_profile_brands,
						R.layout.page_profile, mActivityAdapter),

				new EvnolinTabPage(this, "Update",
						R.string.tab_updates, R.drawable.selector_tab_updates,
						R.layout.page_profile, updatesAdapter),

				new EvnolinTabPage(this, "Review",
						R.string.tab_reviews, R.drawable.selector_tab_reviews,
						R.layout.page_profile, reviewsAdapter),

				new EvnolinTabPage(this, "Photo",
						R.string.tab_photos,
						R.drawable.selector_tab_profile_photos,
						R.layout.page_image_grid, new PhotoAdapter(this,
								GuidParameter.Member, mMemberId,
								"Media/GetMediaByMember")),

				new EvnolinTabPage(this, "Member",
						R.string.tab_insiders,
						R.drawable.selector_tab_members, R.layout.page_image_grid, insidersAdapter) };
	}

	@Override
	protected HeaderDownloadTask<?>[] getDownloadTasks() {
		HeaderDownloadTask<Member> headerTask = new HeaderDownloadTask<Member>() {

			@Override
			protected Member downloadHeaderData() {
				Member theMember;
				try {
					TypeReference<Member> typeRef = new TypeReference<Member>() {
					};
					// The same request as in onCreate; here any exception is logged and the task
					// yields null.
					theMember = Downloader.download(BrandProfile.this,
							typeRef, "Members/GetMember", 2, "Member_ID",
							mMemberId);
				} catch (Exception e) {
					Log.w("debug", e);
					theMember = null;
				}

				return theMember;
			}

			@Override
			protected void onHeaderDataDownloaded(Member data) {
				// Uses data without a null check, both for the title bar and for the username
				// label.
				setTitlebarText(data.PublicLabel);
				String profileInfo = TextFormatter.getFormattedLocation(
						data.City, data.State);

				TextView labelUsername = (TextView) findViewById(R.id.profile_username);
				TextView textUserInfo = (TextView) findViewById(R.id.text_profile_userinfo);

				labelUsername.setText(data.PublicLabel);
				textUserInfo.setText(profileInfo);

				ImageView image = (ImageView) findViewById(R.id.profile_picture);
				// The headshot URL is built from mMemberId rather than from data.Member_ID.
				mImageDownloader.download(Utils.getHeadshotUrl(
						BrandProfile.this, mMemberId, R.string.size_headshot),
						image);

				// Hands the fresh Member to the info adapter created in getTabs.
				mInfoAdapter.setMember(data);

				// Created and started only inside this callback, so the sports line is requested
				// after the header data has arrived.
				HeaderDownloadTask<String> sportsTask = new HeaderDownloadTask<String>() {

					@Override
					protected String downloadHeaderData() {
						String brandSports = null;
						try {
							TypeReference<String> typeRef = new TypeReference<String>() {
							};

							brandSports = Downloader.download(
									BrandProfile.this, typeRef,
									"Members/GetSportsList", 0, "Member_ID",
									mMemberId);
						} catch (Exception e) {
							// On failure brandSports stays null and that null is what setText
							// receives.
							e.printStackTrace();
						}

						return brandSports;
					}

					@Override
					protected void onHeaderDataDownloaded(String data) {
						TextView textUserSports = (TextView) findViewById(R.id.text_profile_usersports);
						textUserSports.setText(data);
					}
				};

				sportsTask.execute();
			}
		};

		// Only headerTask is returned. sportsTask is started from inside headerTask's callback.
		return new HeaderDownloadTask<?>[] { headerTask };
	}

	// ==============================================================
	// Menu Stuff
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items use order 0, so they show in the order added.
		menu.add(Menu.NONE, MENUITEM_BECOME_AN_INSIDER, 0,
				"Become an Insider").setIcon(android.R.drawable.ic_menu_add);

		menu.add(Menu.NONE, MENUITEM_POST_REVIEW, 0, "Post review").setIcon(
				android.R.drawable.ic_menu_edit);

		return true;
	}

	// Menu item Selection
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Ids other than the two below fall through, yet the method still reports the selection as
		// handled.
		switch (item.getItemId()) {
		case MENUITEM_BECOME_AN_INSIDER:
			// Sends the follow request for this brand's id.
			JsonRequest.followBrand(this, mMemberId);
			break;
		case MENUITEM_POST_REVIEW:
			// Opens the review composer aimed at this brand, passing both its id and the Member
			// guid type.
			Intent intent = new Intent(this, PostReviewActivity.class);
			intent.putExtra(PostReviewActivity.KEY_GUID, mMemberId);
			intent.putExtra(PostReviewActivity.KEY_GUID_PARAMETER,
					GuidParameter.Member);
			startActivity(intent);
			break;
		}
		return true;
	}
	
	@Override
	protected int getLayoutId() {
		// The layout with the profile header that the header task fills.
		return R.layout.tab_page_profile;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK counts; the Comment and Review request codes both lead to the same
		// refresh.
		if (resultCode == RESULT_OK) {
			if (requestCode == EvnolinTabActivity.ActivityResult.Comment.ordinal()) {
				refresh();
			} else if (requestCode == EvnolinTabActivity.ActivityResult.Review.ordinal()) {
				refresh();
			}
		}
	}
	
	/**
	 * Reloads only the activity adapter; the other tabs keep their loaded pages.
	 */
	private void refresh() {
		mActivityAdapter.refresh();
	}
}
