/*
 * Stand-in for the Facebook SDK's ShareLinkContent: a link post, built with its Builder and
 * handed to ShareDialog.show.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Unlike the SDK class, which offers getters such as getContentUrl(), this stub keeps the built
 * values in private fields nothing reads.
 */
public final class ShareLinkContent {

    private final Uri contentUrl;
    private final String contentDescription;
    private final String contentTitle;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
        contentDescription = builder.contentDescription;
        contentTitle = builder.contentTitle;
        imageUrl = builder.imageUrl;
    }

    public static final class Builder {

        private Uri contentUrl;
        private String contentDescription;
        private String contentTitle;
        private Uri imageUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
