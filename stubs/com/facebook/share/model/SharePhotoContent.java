// A stand-in of the Facebook SDK's SharePhotoContent, written for this project.
// Extras: "photos", a list of the photos' extras in the order added.
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;

public final class SharePhotoContent extends ShareModel
{
    public static class Builder
    {
        private final ArrayList<Bundle> photos = new ArrayList<>();

        public Builder addPhoto(SharePhoto photo)
        {
            photos.add(photo.extras);
            return this;
        }

        public SharePhotoContent build()
        {
            SharePhotoContent content = new SharePhotoContent();
            content.extras.putParcelableArrayList("photos", photos);
            return content;
        }
    }
}
