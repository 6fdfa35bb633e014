/*
 * Gives the photo list a Parcelable form: the list is written with writeTypedList and read back
 * element by element through PhotoItem.CREATOR. Order and element count survive the round trip.
 */
package com.torbebex.buildings.ui.zoom;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbebex.buildings.utils.PhotoItem;

import java.util.ArrayList;

/**
 * The photos of one building, in the order shown. Parcelable, so PhotoGridActivity can hand it to
 * PhotoGalleryActivity and the gallery can keep it across rotation.
 */
public class MediaList extends ArrayList<PhotoItem> implements Parcelable {

	/**
	 * ArrayList is Serializable, so the subclass carries a fixed serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	public MediaList() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the size and then each PhotoItem through its own writeToParcel; createFromParcel
		// must read them back with the same typed-list call.
		dest.writeTypedList(this);
	}

	public static final Parcelable.Creator<MediaList> CREATOR = new Parcelable.Creator<MediaList>() {
		public MediaList createFromParcel(Parcel in) {
			MediaList list = new MediaList();
			in.readTypedList(list, PhotoItem.CREATOR);
			return list;
		}

		public MediaList[] newArray(int size) {
			return new MediaList[size];
		}
	};
}
