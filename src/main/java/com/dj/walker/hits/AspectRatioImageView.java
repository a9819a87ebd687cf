/*
 * An ImageView that resizes itself during measurement to follow its drawable's aspect ratio. The
 * aspectRatio attribute chooses whether height follows width, width follows height, or both are
 * scaled to fit. An optional named ancestor can cap the space to a fraction of that ancestor's
 * size. onMeasure takes the limits from the incoming specs minus padding, may shrink them from the
 * ancestor, and then hands EXACTLY specs to ImageView.onMeasure; when no rule applies, it passes
 * the original specs through unchanged.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int relativeViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectRatio is read as bit flags: 0x01 makes height follow width, 0x02 makes width
		// follow height, 3 sets both, and the default 0 leaves sizing to ImageView.
		useWidthRatio        = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 0x01) == 0x01;
		useHeightRatio       = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 0x02) == 0x02;
		// View.NO_ID means no ancestor cap.
		relativeViewId       = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_relativeViewId, View.NO_ID);
		// Both ratios default to 1, and when both are 1 onMeasure skips the ancestor cap even if
		// relativeViewId is set.
		widthRatio           = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio          = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size is used whatever the spec mode is, so the limits come from the spec sizes minus
		// padding.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		double maxWidth = widthSize - paddingWidth;
		double maxHeight = heightSize - paddingHeight;

		if (this.relativeViewId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			// Walks up the parents until one has the requested id; the break means only the
			// nearest match is used, and the loop ends at the first parent that is not a View.
			for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent())
			{
				View view = (View)parent;
	    			
				if (view.getId() == this.relativeViewId)
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
	
					if (params != null)
					{
						// A fixed layout size wins; match_parent and wrap_content are negative, so
						// the ancestor's last measured size is used instead. Example: measured
						// width 400, widthRatio 0.5, padding 20 gives 180.
						double width = (params.width > 0 ? params.width : view.getMeasuredWidth());
						width *= this.widthRatio;
						width -= paddingWidth;

						double height = (params.height > 0 ? params.height : view.getMeasuredHeight());
						height *= this.heightRatio;
						height -= paddingHeight;
						
						// The ancestor can only shrink a limit, and only when its derived value is
						// positive.
						if (width > 0 && maxWidth > width)
							maxWidth = width;
						if (height > 0 && maxHeight > height)
							maxHeight = height;
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null)
		{
			if (this.useWidthRatio && this.useHeightRatio)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				// Example: a 200x100 drawable with limits 300x120 gives scales 1.5 and 1.2; the
				// minimum, 1.2, yields 240x120 plus padding, forced as EXACTLY. Math.abs keeps the
				// scale non-negative when padding exceeds a spec size.
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// set width and height based on the image's intrinsic dimensions, fitting within given width/height
					double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
			        
					// Autosize image
					int w = (int)((intrinsicWidth * scale) + 0.5) + paddingWidth;
					int h = (int)((intrinsicHeight * scale) + 0.5) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.useWidthRatio)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				// The width spec passes through unchanged, and height becomes maxWidth scaled by
				// the drawable's ratio. Example: maxWidth 300 with a 200x100 drawable gives 150
				// plus padding.
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = d.getIntrinsicHeight();
		        
					// Autoheight image
					int h = (int)((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.useHeightRatio)
			{
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = d.getIntrinsicWidth();
		        
					// Autowidth image
					int w = (int)((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingWidth;
					// This mirrors the width case: width is derived from maxHeight and forced,
					// while the height spec is kept.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// With no drawable there is no ratio to follow, so normal ImageView measurement
			// applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
