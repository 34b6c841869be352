package com.eldenia.yasari.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} whose shape is resized to match the drawable's aspect ratio,
 * optionally limited by the size of a destination View.
 *
 */

public class AspectRatioImageView extends ImageView 
{
	
	/**
	 * Whether the view's width must be adjusted to match aspect ratio.
	 */
	
	private final boolean adjustWidth;
	
	
	/**
	 * Whether the view's height must be adjusted to match aspect ratio.
	 */
	
	private final boolean adjustHeight;

	
	/**
	 * Ratio applied to the destination view's width.
	 */
	
	private final double widthRatio;
	
	
	/**
	 * Ratio applied to the destination view's height.
	 */
	
	private final double heightRatio;
	
	
	/**
	 * Target (destination) view to resize to (-1 = do not resize to any other view).
	 */
	
	private final int targetViewId;
	
	
	/**
	 * Construct a new instance.
	 * 
	 * @param context The context
	 * @param attrs Attribute set defined in XML.
	 */
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	
	/**
	 * Construct a new instance.
	 * 
	 * @param context The context
	 * @param attrs Attribute set defined in XML.
	 * @param defStyle The default style.
     */
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.AspectRatioImageView,
				defStyle,
				0);
		// Bit 0 of the first attribute enables width adjustment and bit 1 enables height
		// adjustment; a value of 3 enables both.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
				& 1)
					== 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)
				& 2)
					==  2);
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_destination, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		// Both ratios default to 1.0; when both stay at 1.0 the destination view is never looked
		// up, even if an id is set.
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	
	/**
	 * Measure the view.
	 * 
	 * @param widthMeasureSpec Horizontal space requirements as imposed by the parent.
	 * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
	 */
	
	@Override
	protected void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec)
	{
		
		// Obtain sizing parameters as suggested by layout
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		
		// Deduct un-available space for padding
		
		int hpadding = getPaddingLeft() + getPaddingRight();
		int vpadding = getPaddingTop() + getPaddingBottom();
		// Sizes from here on exclude padding; every branch below adds the padding back before
		// building a new measure spec.
		widthSize -= hpadding;
		heightSize -= vpadding;
		
		
		// Optionally limit size to destination view.
		// Prefer the layout params, falling back to the measured size.
		
		double fSuggestedSizeWidth = widthSize;
		double fSuggestedSizeHeight = heightSize;
		// Clamping to a destination view applies only when an id was given and at least one ratio
		// differs from 1.0.
		if ((targetViewId != View.NO_ID) 
			&& 
			((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			View view = (View) getParent();
			// Walks up through the ancestors and stops at the first view with a matching id; if
			// none matches, the suggested sizes stay as the parent gave them.
			while (view != null)
			{
				if (view.getId() == targetViewId)
				{
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null)
					{
					
						// Gather size			
						
						double fViewWidth = 0;
						double fViewHeight = 0;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those cases fall back to the measured
						// width, which may be zero before that view has been measured.
						if (layoutParams.width > 0)
						{
							fViewWidth = layoutParams.width;
						}
						else
						{
							fViewWidth = view.getMeasuredWidth();
						}
						if (layoutParams.height > 0)
						{
							fViewHeight = layoutParams.height;
						}
						else
						{
							fViewHeight = view.getMeasuredHeight();
						}
						
						
						// Clamp horizontal
						
						double fWidth = fViewWidth * widthRatio - hpadding;
						if (fWidth > 0)
						{
							// This only shrinks the suggested size, never grows it past what the
							// parent offered.
							if (fSuggestedSizeWidth > fWidth)
							{
								fSuggestedSizeWidth = fWidth;
							}
						}
						
						
						// Clamp vertical
						
						double fHeight = fViewHeight * heightRatio - vpadding;
						if (fHeight > 0)
						{
							if (fSuggestedSizeHeight > fHeight)
							{
								fSuggestedSizeHeight = fHeight;
							}
						}

					}
					break;
				}
				// The top view's parent is the window, which is no View; the walk ends there.
				view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
			}
		}
		
		
		// Calculate aspect
		
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			
			// Adjust width and maximum height
			
			if (adjustWidth && adjustHeight)
			{
				
				// Obtain drawable aspect ratio
				
				double fDrawableWidth = drawable.getIntrinsicWidth();
				double fDrawableHeight = drawable.getIntrinsicHeight();
				// A drawable without an intrinsic size (such as a plain color) reports -1, so such
				// a drawable falls through to the default measuring.
				if ((fDrawableWidth > 0) && (fDrawableHeight > 0))
				{
					
					// Find the smallest ratio
					
					// Copes with drawables which are larger than the space available.
					
					double fRatioWidth = fSuggestedSizeWidth / fDrawableWidth;
					double fRatioHeight = fSuggestedSizeHeight / fDrawableHeight;
					
					
					// Main algorithm to scale the resource
					
					double fRatio = Math.min(Math.abs(fRatioWidth), Math.abs(fRatioHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					widthSize = (int)(fDrawableWidth * fRatio + 0.5);
					heightSize = (int)(fDrawableHeight * fRatio + 0.5);
					
					
					// Add on padding
					
					widthSize += hpadding;
					heightSize += vpadding;
					
					
					// Measure
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							widthSize,
							MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							heightSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
					
				}
				else
				{
					
					// Let super handle it
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
				
			}
			
			
			// Adjust width
			
			else if (adjustWidth)
			{
				
				// Obtain drawable aspect ratio
				
				double fDrawableWidth = drawable.getIntrinsicWidth();
				double fDrawableHeight = drawable.getIntrinsicHeight();
				// Only the width is checked because it is the divisor; a negative intrinsic height
				// would yield a negative height, which the next line does not guard against.
				if (fDrawableWidth > 0)
				{
					
					// Calculate new size
					
					heightSize = (int)(fSuggestedSizeWidth * fDrawableHeight / fDrawableWidth + 0.5);
					heightSize += vpadding;
					
					
					// Measure
					
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							heightSize,
							MeasureSpec.EXACTLY);
					// The width spec keeps the parent's original mode; only the height is forced
					// to EXACTLY.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
				}
				else
				{
					
					// Let super handle it
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
				
			}
			
			
			// Adjust height
			
			else if (adjustHeight)
			{
				
				// Obtain drawable aspect ratio
				
				double fDrawableWidth = drawable.getIntrinsicWidth();
				double fDrawableHeight = drawable.getIntrinsicHeight();
				if (fDrawableHeight > 0)
				{
					
					// Calculate new size
					
					widthSize = (int)(fSuggestedSizeHeight * fDrawableWidth / fDrawableHeight + 0.5);
					widthSize += hpadding;
					
					
					// Measure
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							widthSize,
							MeasureSpec.EXACTLY);
					// The height spec keeps the parent's original mode; only the width is forced
					// to EXACTLY.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
				}
				else
				{
					
					// Let super handle it
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
				
			}
			else
			{
				
				// Let super handle it
				
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			
			// Let super handle it
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		
	}
	
	
}
