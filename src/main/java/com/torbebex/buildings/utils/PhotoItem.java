/*
 * Carries one photo's record through Parcels. writeToParcel and the private Parcel constructor
 * must use the same six fields in the same order, because Parcel holds no field names.
 */
package com.torbebex.buildings.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a building: its thumbnail and full-size links and the texts shown with it.
 * Parcelable, so a list of them can be handed to the gallery and kept across rotation.
 */
public class PhotoItem implements Parcelable {

	private int mediaID;
	private String thumbLink;
	private String link;
	private String title;
	private String copyright;
	private String source;

	/**
	 * Fields start empty: mediaID 0 and all strings null until the setters run.
	 */
	public PhotoItem() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; any added field must be added at the same
	 * place in both.
	 */
	private PhotoItem(Parcel in) {
		mediaID = in.readInt();
		thumbLink = in.readString();
		link = in.readString();
		title = in.readString();
		copyright = in.readString();
		source = in.readString();
	}

	public int getMediaID() {
		return mediaID;
	}

	public void setMediaID(int mediaID) {
		this.mediaID = mediaID;
	}

	public String getThumbLink() {
		return thumbLink;
	}

	public void setThumbLink(String thumbLink) {
		this.thumbLink = thumbLink;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null, so unset links and texts come back as null.
		dest.writeInt(mediaID);
		dest.writeString(thumbLink);
		dest.writeString(link);
		dest.writeString(title);
		dest.writeString(copyright);
		dest.writeString(source);
	}

	public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
		public PhotoItem createFromParcel(Parcel in) {
			// Used by MediaList's readTypedList to rebuild each element.
			return new PhotoItem(in);
		}

		public PhotoItem[] newArray(int size) {
			return new PhotoItem[size];
		}
	};
}
