/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, with the adjust
 * attribute choosing which side is derived. onMeasure first takes the content size from the
 * incoming measure specs. It can then shrink that size to a fraction of a chosen ancestor's size.
 * Finally it replaces one or both specs with EXACTLY sizes computed from the drawable and hands
 * them to ImageView's own measuring. All settings are read once from XML attributes in the
 * constructor and stay fixed.
 */
package net.mivorio.dev546104.app954999;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can stretch or shrink to display its current image in an aspect-ratio-preserving
 * manner, optionally limited by a configurable fraction of an ancestor view's dimensions.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * With both flags the image is scaled to fit both limits; with only adjustWidth the height is
     * derived from the width, and with only adjustHeight the width is derived from the height.
     */
    private final boolean adjustWidth, adjustHeight;
    /**
     * Id of the ancestor whose size caps the measure; View.NO_ID turns the ancestor search off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both are 1 the search is skipped even if
     * parentId is set.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjust is a bit mask: 1 sets only width, 2 only height, 3 both, and 0 neither, in which
        // case the view measures as a plain ImageView.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // The TypedArray goes back to the pool only after every attribute has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec mode is never consulted, so an AT_MOST or UNSPECIFIED size is used the same way
        // as an EXACTLY one; padding is removed to get the content area.
        double limit = 0, maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor limit applies only when an id is set and at least one ratio differs from 1.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();

            // Climbs the parent chain until the view with parentId is found or getParent returns
            // null.
            while (true) {
                View view = (View)parent;

                if (view == null)
                    break;

                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();

                    if (lp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the last
                        // measured width, which is 0 before the ancestor's first measure.
                        if (lp.width > 0)
                            limit = lp.width;
                        else
                            limit = view.getMeasuredWidth();
                        // For example, an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives a width limit of 480.
                        limit *= widthRatio;
                        limit -= horizontalPadding;
                        final double parentWidth = limit;

                        if (lp.height > 0)
                            limit = lp.height;
                        else
                            limit = view.getMeasuredHeight();
                        limit *= heightRatio;
                        limit -= verticalPadding;

                        final double parentHeight = limit;

                        // A limit only ever shrinks the available size, and a non-positive limit,
                        // such as one from an unmeasured ancestor, is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth)
                            maxWidth = parentWidth;
                        if (parentHeight > 0 && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                    }

                    break;
                }

                parent = view.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = drawable.getIntrinsicWidth(), drawableHeight = drawable.getIntrinsicHeight();

		        /*
		         * If the drawable's bounds are not known, the measure specs are
		         * passed on unchanged.
		         */
                if (drawableWidth > 0 && drawableHeight > 0) {
                    /*
                     * Use the smaller of the width and height scale factors so that the scaled
                     * drawable fits within both limits.
                     */

                    final double adjust = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));

                    // Example: a 200x100 drawable in a 300x300 area gives factors 1.5 and 3, so
                    // adjust is 1.5 and the content becomes 300x150.
                    drawableWidth *= adjust;
                    drawableHeight *= adjust;

                    // Adding 0.5 before the int cast rounds to nearest for these non-negative
                    // sizes; padding is added back because a measure spec covers the whole view.
                    final int iMaxWidth = (int)(0.5 + drawableWidth) + horizontalPadding;
                    final int iMaxHeight = (int)(0.5 + drawableHeight) + verticalPadding;

                    // Both specs become EXACTLY so that ImageView's measuring keeps this computed
                    // size.
                    widthMode = MeasureSpec.EXACTLY;
                    widthSize = iMaxWidth;
                    heightMode = MeasureSpec.EXACTLY;
                    heightSize = iMaxHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                }
            } else if (adjustWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

		        /*
		         * If the drawable's bounds are not known, the measure specs are
		         * passed on unchanged.
		         */
                if (drawableWidth > 0) {
                    final double drawableHeight = drawable.getIntrinsicHeight();

			        /*
			         * The height is fixed to the available width scaled by the
			         * drawable's height-to-width ratio.
			         */
                    heightMode = MeasureSpec.EXACTLY;
                    // Example: maxWidth 300 with a 200x100 drawable gives a content height of 150
                    // plus vertical padding; the width spec is passed on as received.
                    final int newHeight = (int)(0.5 + maxWidth * drawableHeight / drawableWidth) + verticalPadding;

                    heightSize = newHeight;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                }
            } else if (adjustHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

		        /*
		         * If the drawable's bounds are not known, the measure specs are
		         * passed on unchanged.
		         */
                if (drawableHeight > 0) {
                    final double drawableWidth = drawable.getIntrinsicWidth();

			        /*
			         * The width is fixed to the available height scaled by the
			         * drawable's width-to-height ratio.
			         */
                    widthMode = MeasureSpec.EXACTLY;
                    // Example: maxHeight 300 with a 200x100 drawable gives a content width of 600
                    // plus horizontal padding; the height spec is passed on as received.
                    final int newWidth = (int)(0.5 + maxHeight * drawableWidth / drawableHeight) + horizontalPadding;

                    widthSize = newWidth;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                }
            }
        }

        // When no branch applied, because there is no drawable, no flag or no known intrinsic
        // size, the original specs reach ImageView unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
