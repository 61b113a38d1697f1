// A stand-in of the Facebook SDK's ShareLinkContent, written for this project.
// Extras: "title", "description", "content_url", "image_url" (URIs as strings).
package com.facebook.share.model;

import android.net.Uri;

/**
 * Build hands back the builder's one object, so later setters change it; the SDK's build makes a
 * new one.
 */
public final class ShareLinkContent extends ShareModel
{
    public static class Builder
    {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentTitle(String title)
        {
            content.extras.putString("title", title);
            return this;
        }

        public Builder setContentDescription(String description)
        {
            content.extras.putString("description", description);
            return this;
        }

        public Builder setContentUrl(Uri url)
        {
            content.extras.putString("content_url", url.toString());
            return this;
        }

        public Builder setImageUrl(Uri url)
        {
            content.extras.putString("image_url", url.toString());
            return this;
        }

        public ShareLinkContent build()
        {
            return content;
        }
    }
}
