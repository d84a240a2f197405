package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

// SKELETON
public final class CropImage {
    public static Builder a(Uri uri) { return new Builder(); }
    public static Result a(Intent data) { return new Result(); }

    public static final class Builder {
        public Builder a(CropImageView.Guidelines guidelines) { return this; }
        public Builder a(CropImageView.CropShape shape) { return this; }
        public Builder a(int aspectX, int aspectY) { return this; }
        public void a(Activity activity, int requestCode) {}
    }

    public static final class Result {
        public Uri g() { return null; }
    }
}
