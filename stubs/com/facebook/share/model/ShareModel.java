// A stand-in of the Facebook SDK's ShareModel, written for this project: what a builder is given,
// kept as the extras of the dialog screen that shows it.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareModel
{
    final Bundle extras = new Bundle();

    public Bundle getExtras()
    {
        return new Bundle(extras);
    }
}
