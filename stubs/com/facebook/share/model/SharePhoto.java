// A stand-in of the Facebook SDK's SharePhoto, written for this project.
// Extras: "image_url" (a string), "user_generated", "caption".
package com.facebook.share.model;

import android.net.Uri;

public final class SharePhoto extends ShareModel
{
    public static class Builder
    {
        private final SharePhoto photo = new SharePhoto();

        public Builder setImageUrl(Uri url)
        {
            photo.extras.putString("image_url", url.toString());
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated)
        {
            photo.extras.putBoolean("user_generated", userGenerated);
            return this;
        }

        public Builder setCaption(String caption)
        {
            photo.extras.putString("caption", caption);
            return this;
        }

        public SharePhoto build()
        {
            return photo;
        }
    }
}
