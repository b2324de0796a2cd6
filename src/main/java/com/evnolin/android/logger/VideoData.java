/*
 * A Parcelable that holds no fields and writes nothing to a parcel.
 */
package com.evnolin.android.logger;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoData implements Parcelable {

	@Override
	public int describeContents() { 
		return 0; 
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
