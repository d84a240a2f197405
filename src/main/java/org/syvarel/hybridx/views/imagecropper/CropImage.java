package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry to the crop screen: {@code activity(uri)} builds a request that opens
 * {@link CropImageActivity} for result, {@code getActivityResult(data)} reads that screen's answer.
 */
public final class CropImage {
    static final String EXTRA_GUIDELINES = "crop-guidelines";
    static final String EXTRA_ASPECT_X = "crop-aspect-x";
    static final String EXTRA_ASPECT_Y = "crop-aspect-y";

    private CropImage() {}

    /** A request to crop the image of a content or file URI. */
    public static Builder activity(Uri uri) {
        return new Builder(uri);
    }

    /** The answer the crop screen returned with RESULT_OK. */
    public static Result getActivityResult(Intent data) {
        return new Result(data.getData());
    }

    public static final class Builder {
        private final Intent intent = new Intent();

        private Builder(Uri uri) {
            intent.setData(uri);
        }

        /** Guidelines drawn inside the crop window. */
        public Builder setGuidelines(CropImageView.Guidelines guidelines) {
            intent.putExtra(EXTRA_GUIDELINES, guidelines == CropImageView.Guidelines.ON);
            return this;
        }

        /** The window's shape; a rectangle is the only one and what the window always is. */
        public Builder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        /** The window keeps the proportion aspectX:aspectY (1:1 when not given). */
        public Builder setAspectRatio(int aspectX, int aspectY) {
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            return this;
        }

        /** Opens the crop screen; the activity gets its answer under requestCode. */
        public void start(Activity activity, int requestCode) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static final class Result {
        private final Uri uri;

        private Result(Uri uri) {
            this.uri = uri;
        }

        /** The file URI of the cropped JPEG. */
        public Uri getUri() {
            return uri;
        }
    }
}
