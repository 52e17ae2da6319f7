/*
 * Unlike the SDK's class, it is not Parcelable and has no title, image, people or ref fields.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's link post: a message, an optional link and an optional place
 * (a page id, for a check-in).
 */
public final class ShareLinkContent {

	private final String contentDescription;
	private final Uri contentUrl;
	private final String placeId;

	private ShareLinkContent(Builder builder) {
		this.contentDescription = builder.contentDescription;
		this.contentUrl = builder.contentUrl;
		this.placeId = builder.placeId;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getPlaceId() {
		return placeId;
	}

	public static final class Builder {
		private String contentDescription;
		private Uri contentUrl;
		private String placeId;

		public Builder setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public Builder setPlaceId(String placeId) {
			this.placeId = placeId;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
