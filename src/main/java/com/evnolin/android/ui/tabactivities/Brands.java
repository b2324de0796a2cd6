/*
 * Lists brands in two tabs: those the signed-in member follows and all brands. The member id is
 * read from the default SharedPreferences before super.onCreate, falling back to an empty string
 * when no id is stored. Both adapters render the same row layout of name plus thumbnail, and a tap
 * on either opens BrandProfile with the tapped brand's id. They differ only in the endpoint they
 * page through and in the "following" tab's custom empty layout.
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

public class Brands extends EvnolinTabActivity {
	public static final String KEY_MEMBER_ID = "member_id";

	/**
	 * The signed-in member's id, or "" when the preference is missing.
	 */
	private String mMemberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede super.onCreate so the id is set before the base class setup runs.
		getMemberId();
		super.onCreate(savedInstanceState);
	}

	private void getMemberId() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Looks up the preference key from a string resource, so it matches whatever wrote it as
		// long as both use R.string.key_member_id.
		mMemberId = prefs.getString(getString(R.string.key_member_id), "");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tab_page_no_header;
	}

	protected EvnolinTabPage[] getTabs() {
		// Brands the member follows, paged from GetBrandsFollowing with mMemberId.
		PaginatedAdapter<Member> myBrandsAdapter = new PaginatedAdapter<Member>(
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

				UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(Brands.this);
				// The thumbnail URI is derived from each row's Member_ID and loaded through the
				// shared image downloader.
				String brandImageUri = uriBuilder.getThumb(data.Member_ID);
				mImageDownloader.download(brandImageUri, icon);
				return inflatedView;
			}

			@Override
			public void onItemClick(int position, Member data) {
				Intent intent = new Intent(Brands.this, BrandProfile.class);
				// BrandProfile reads the brand's id under its own KEY_MEMBER_ID.
				intent.putExtra(
						BrandProfile.KEY_MEMBER_ID,
						data.Member_ID);
				startActivity(intent);
			}

			@Override
			public Paginated<Member> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Member>> typeReference = new TypeReference<ResultSet<Member>>() {
				};
				// Sends mMemberId as Member_ID; with the "" fallback that empty value is what gets
				// sent.
				return Downloader.download(Brands.this, typeReference,
						"Members/GetBrandsFollowing", nextPageNumber, 0, "Member_ID", mMemberId);
			}

			// Shown instead of the list when this tab has no rows.
			@Override
			protected int getEmptyLayoutId() {
				return R.layout.empty_my_brands;
			}
		};
		
		// Every brand, with no member filter and no custom empty layout.
		PaginatedAdapter<Member> allBrandsAdapter = new PaginatedAdapter<Member>(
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

				UriHeadshotPhotos uriBuilder = new UriHeadshotPhotos(Brands.this);
				String brandImageUri = uriBuilder.getThumb(data.Member_ID);
				mImageDownloader.download(brandImageUri, icon);
				return inflatedView;
			}

			@Override
			public void onItemClick(int position, Member data) {
				Intent intent = new Intent(Brands.this, BrandProfile.class);
				intent.putExtra(
						BrandProfile.KEY_MEMBER_ID,
						data.Member_ID);
				startActivity(intent);
			}

			@Override
			public Paginated<Member> downloadNextPage(int nextPageNumber)
					throws Exception {
				TypeReference<ResultSet<Member>> typeReference = new TypeReference<ResultSet<Member>>() {
				};
				// Carries no key and value pairs, unlike the other requests in this file.
				return Downloader.download(Brands.this, typeReference,
						"Brands/GetBrands", nextPageNumber, 0);
			}
		};

		// Array order is tab order: followed brands first, then all brands.
		return new EvnolinTabPage[] { new EvnolinTabPage(this, "Brand",
				R.string.tab_mybrands,
				R.drawable.selector_tab_mybrands, R.layout.page_profile,
				myBrandsAdapter),

		new EvnolinTabPage(this, "Brand",
				R.string.tab_brands,
				R.drawable.selector_tab_profile_brands, R.layout.page_profile,
				allBrandsAdapter) };
	}

	@Override
	protected int getTitlebarTextId() {
		// Title text for the screen's title bar.
		return R.string.tab_activity_brands;
	}
}
