// A stand-in of the Facebook SDK's AppInviteContent, written for this project.
// Extras: "applink_url", "preview_image_url".
package com.facebook.share.model;

public final class AppInviteContent extends ShareModel
{
    public static class Builder
    {
        private final AppInviteContent content = new AppInviteContent();

        public Builder setApplinkUrl(String url)
        {
            content.extras.putString("applink_url", url);
            return this;
        }

        public Builder setPreviewImageUrl(String url)
        {
            content.extras.putString("preview_image_url", url);
            return this;
        }

        public AppInviteContent build()
        {
            return content;
        }
    }
}
