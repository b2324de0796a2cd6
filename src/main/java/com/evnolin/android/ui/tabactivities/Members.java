/*
 * Lists the members the signed-in member follows and those who follow them, as two tabs. The
 * member id comes from the default SharedPreferences, "" when absent, and is read before
 * super.onCreate. Both adapters share one row layout of name and thumbnail, open Profile on a tap,
 * and each has its own empty-list layout. They differ only in the endpoint they page through, each
 * keyed on that same id.
 */
package com.evnolin.android.ui.tabactivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnolin.android.R;
import com.evnolin.android.images.UriHeadshotPhotos;
import com.evnolin.android.paginator.Paginated;
import com.evnolin.android.paginator.PaginatedAdapter;
import com.evnolin.android.pojo.Downloader;
import com.evnolin.android.pojo.Member;
import com.evnolin.android.pojo.ResultSet;
import com.evnolin.android.ui.tabmanagement.EvnolinTabActivity;
import com.evnolin.android.ui.tabmanagement.EvnolinTabPage;

import org.codehaus.jackson.type.TypeReference;

public class Members extends EvnolinTabActivity {
	public static final String KEY_MEMBER_ID = "member_id";

	/**
	 * The signed-in member's id, or "" when the preference is missing.
	 */
	private String mMemberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the id is set before the base class setup runs.
		getMemberId();
		super.onCreate(savedInstanceState);
	}

	private void getMemberId() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mMemberId = prefs.getString(getString(R.string.key_member_id), "");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_page_no_header;
	}

	protected EvnolinTabPage[] getTabs() {
		// Members the signed-in member follows; falls back to empty_following when there are none.
		PaginatedAdapter<Member> followingAdapter = new PaginatedAdapter<Member>(
				this, R.layout.listitem_membersbrands) {

			@Override
			public View setMainView(int position, View inflatedView,
					ViewGroup parent, Member data) {
				// set up the ui
				ImageView icon = (ImageView) inflatedView
						.findViewById(R.id.icon);
				TextView label = (TextView) inflatedView
						.findViewById(R.id.textName);

				label.setText(data.PublicLabel);

				UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(Members.this);
				// The thumbnail URI is derived from the row's own Member_ID.
				String memberImageUri = uriBuilder.getThumb(data.Member_ID);
				mImageDownloader.download(memberImageUri, icon);
				return inflatedView;
			}

			@Override
			public void onItemClick(int position, Member data) {
				Intent intent = new Intent(Members.this, Profile.class);
				// Puts the tapped member's id under this class's own KEY_MEMBER_ID string.
				intent.putExtra(KEY_MEMBER_ID, data.Member_ID);
				startActivity(intent);
			}

			@Override
			public Paginated<Member> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Member>> typeReference = new TypeReference<ResultSet<Member>>() {
				};
				// Passes the same integer 4 as the followers request below, followed by mMemberId
				// as Member_ID.
				return Downloader
						.download(Members.this, typeReference,
								"Members/GetMembersFollowing", nextPageNumber,
								4, "Member_ID",
								mMemberId);
			}

			@Override
			protected int getEmptyLayoutId() {
				return R.layout.empty_following;
			}
		};

		// Members following the signed-in member; falls back to empty_followers when there are
		// none.
		PaginatedAdapter<Member> followersAdapter = new PaginatedAdapter<Member>(
				this, R.layout.listitem_membersbrands) {

			@Override
			public View setMainView(int position, View inflatedView,
					ViewGroup parent, Member data) {
				// set up the ui
				ImageView icon = (ImageView) inflatedView
						.findViewById(R.id.icon);
				TextView label = (TextView) inflatedView
						.findViewById(R.id.textName);

				label.setText(data.PublicLabel);

				UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(Members.this);
				String memberImageUri = uriBuilder.getThumb(data.Member_ID);
				mImageDownloader.download(memberImageUri, icon);
				return inflatedView;
			}

			@Override
			public void onItemClick(int position, Member data) {
				Intent intent = new Intent(Members.this, Profile.class);
				intent.putExtra(KEY_MEMBER_ID, data.Member_ID);
				startActivity(intent);
			}

			@Override
			public Paginated<Member> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Member>> typeReference = new TypeReference<ResultSet<Member>>() {
				};
				// The same endpoint BrandProfile's insiders tab pages through, here keyed on the
				// signed-in member.
				return Downloader.download(Members.this, typeReference,
						"Members/GetFollowers", nextPageNumber,
						4, "Member_ID", mMemberId);
			}

			@Override
			protected int getEmptyLayoutId() {
				return R.layout.empty_followers;
			}
		};

		// Array order is tab order: following first, then followers.
		return new EvnolinTabPage[] {
				new EvnolinTabPage(this, "Member",
						R.string.tab_following,
						R.drawable.selector_tab_following, R.layout.page_profile, followingAdapter),
				new EvnolinTabPage(this, "Member",
						R.string.tab_followers,
						R.drawable.selector_tab_followers, R.layout.page_profile, followersAdapter) };
	}

	@Override
	protected int getTitlebarTextId() {
		return R.string.tab_activity_members;
	}
}
