package com.galdador.acermarathon.uiComp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows its image scaled to the view's width, kept at the bottom of the view; whatever does not
 * fit is cut off at the top.
 */
public class FitWidthAtBottomImageView extends AppCompatImageView {

    public FitWidthAtBottomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The image matrix set in setFrame takes effect only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable d = getDrawable();
        // Without a drawable, or with no intrinsic width, the matrix is left as it was, and the
        // division below never divides by 0.
        if (d != null && d.getIntrinsicWidth() > 0) {
            // For example, a 1080 px wide view and a 540 px wide image give a scale of 2.
            float scale = (float) (r - l) / d.getIntrinsicWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // Moves the scaled image so its bottom meets the view's bottom. For example, an 800 px
            // high view and a 600 px image at scale 2 (1200 px) give -400, so the top 400 px are
            // cut off.
            matrix.postTranslate(0, (b - t) - d.getIntrinsicHeight() * scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
