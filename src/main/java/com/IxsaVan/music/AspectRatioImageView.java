/*
 * An ImageView whose measuring keeps the drawable's proportions. Construction reads layout
 * attributes into final fields. In onMeasure, the available space can first be capped to a
 * fraction of a chosen ancestor's size. The drawable's intrinsic size then sets one or both
 * dimensions exactly.
 */
package com.IxsaVan.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Taken from the adjust attribute as bit flags: bit 1 keeps the incoming width and derives the
	 * height, and bit 2 keeps the height and derives the width. A value of 3 sets both, and the
	 * drawable is then fitted into both limits.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Without a parentId attribute this is -1. With both ratios at their default of 1, onMeasure
	 * skips the ancestor search.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// get attribute values
		TypedArray typedAttr =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust size flags: 1 = width, 2 = height
		adjustWidth = (typedAttr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (typedAttr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentViewId = typedAttr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = typedAttr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedAttr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);		

		// The values are already copied into the fields, so the TypedArray can be handed back.
		typedAttr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is taken off so the limits describe the content area, and added back when the
		// exact specs are built.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Only the spec size is used and its mode is ignored, so AT_MOST and EXACTLY limits are
		// handled the same way.
		double maxWidthMeasure = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeightMeasure = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		double desiredWidth;
		double desiredHeight;
		ViewGroup.LayoutParams params;

		// limit the available size to a ratio of the size of the given ancestor view
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// The search starts at the direct parent and climbs until an ancestor's id matches.
			View parentView = (View) getParent();
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					params = parentView.getLayoutParams();
					if (params != null) {
						// A fixed layout size (>0) wins, because MATCH_PARENT and WRAP_CONTENT are
						// negative; otherwise the ancestor's last measured size is used. Example:
						// ancestor width 400, widthRatio 0.5, padding 20 gives 180, which replaces
						// a spec width of 300.
						desiredWidth = widthRatio * (params.width > 0 ? params.width : parentView.getMeasuredWidth()) - paddingWidth;
						desiredHeight = heightRatio * (params.height > 0 ? params.height : parentView.getMeasuredHeight()) - paddingHeight;
						// The cap can only shrink the limit, and a non-positive result is ignored.
						if (desiredWidth > 0 && maxWidthMeasure > desiredWidth) maxWidthMeasure = desiredWidth;
						if (desiredHeight > 0 && maxHeightMeasure > desiredHeight) maxHeightMeasure = desiredHeight;
					}
					// The search ends at the first matching ancestor, even if it had no layout
					// params.
					break;
				}
				// the root's parent is the window, not a View: the walk ends there
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			double actualWidth;
			double actualHeight;
			double ratio;
			// The uniform scale is the smaller of the two fits. Example: drawable 200x100 with
			// limits 300x300 gives min(1.5, 3) = 1.5, so the content is 300x150; adding 0.5 rounds
			// to the nearest pixel.
			if (adjustWidth && adjustHeight) {
				actualWidth = d.getIntrinsicWidth();
				actualHeight = d.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1, so measuring falls back to
				// ImageView's default.
				if (actualWidth <= 0 || actualHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				ratio = Math.min(Math.abs(maxWidthMeasure / actualWidth), Math.abs(maxHeightMeasure / actualHeight));
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (actualWidth * ratio + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (actualHeight * ratio + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
			} else if (adjustWidth) {
				actualWidth = d.getIntrinsicWidth();
				actualHeight = d.getIntrinsicHeight();
				if (actualWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The height is the width limit times the drawable's height/width. Example: limit
				// 300 and drawable 200x100 give a content height of 150, plus padding.
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidthMeasure * actualHeight / actualWidth) + paddingHeight, MeasureSpec.EXACTLY));
			} else if (adjustHeight) {
				actualWidth = d.getIntrinsicWidth();
				actualHeight = d.getIntrinsicHeight();
				if (actualHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Mirrors the width-driven case: the width is the height limit times the
				// drawable's width/height.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeightMeasure * actualWidth / actualHeight) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
