package org.syvarel.hybridx.views.imagecropper;

import android.content.Context;
import android.view.View;

// SKELETON
public class CropImageView extends View {
    public enum Guidelines { ON }
    public enum CropShape { RECTANGLE }
    public CropImageView(Context context) { super(context); }
}
