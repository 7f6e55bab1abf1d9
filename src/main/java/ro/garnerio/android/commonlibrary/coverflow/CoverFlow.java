package ro.garnerio.android.commonlibrary.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

public class CoverFlow extends Gallery
{
	public static final int ASPECT_ROTARY = 0;
	public static final int ASPECT_COVERFLOW = 1;
	public static final int ASPECT_PLAIN = 2;
	private int				mAspectType		= ASPECT_ROTARY;

	/**
	 * The Centre of the Coverflow
	 */
	private int				mCoveflowCenter;

	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private final Camera	mCamera			= new Camera();

	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private static final int sMaxRotationAngle = 35;

	/**
	 * Sets how close center we have to be before we start transforming images
	 */
	private float	mRotationLimitRatio	= 0.2f;

	/**
	 * Sets the Spacing for Items in Gallery. Ratio of Images width
	 */
	private float	mSpacingRatio			= 0.3f;

	private float	imageHeight;

	private float	imageWidth;

	public float getImageHeight()
	{
		return imageHeight;
	}
	
	int lastPosition;

	public void setImageHeight(float imageHeight)
	{
		this.imageHeight = imageHeight;
	}

	public float getImageWidth()
	{
		return imageWidth;
	}

	public void setImageWidth(float imageWidth)
	{
		this.imageWidth = imageWidth;
	}

	public void setAspect(final int aspect, int preferredWidth, int prefferedHeight, SimpleCoverFlowImageAdapter adapter,
			int totalWidth)
	{
		if (aspect == ASPECT_COVERFLOW)
		{
			mAspectType = ASPECT_COVERFLOW;
			// Negative spacing makes neighbours overlap by the spacing ratio of the image width.
			// For example, width 200 gives spacing -60.
			setSpacing((int) (-preferredWidth * mSpacingRatio));
			if (adapter != null && totalWidth > 0)
			{
				// With overlap, each cell advances only width*(1-ratio), so the cache must cover
				// totalWidth/step cells plus one. For example, 1000/140 + 1 = 8.14, rounded up to
				// 9.
				double destroyCells = Math.floor(preferredWidth * (1 - mSpacingRatio));
				adapter.setMaxCacheSize((int) Math.ceil(totalWidth / destroyCells + 1));
				adapter.setAntiAliasOnBitmaps(true);
			} 
		}
		else if (aspect == ASPECT_PLAIN)
		{
			mAspectType = ASPECT_PLAIN;
			setSpacing(0);
			if (adapter != null)
			{
				// Cells do not overlap here. For example, 1000/200 rounds up to 5, plus 1 gives 6
				// cache slots.
				adapter.setMaxCacheSize((int) Math.ceil(totalWidth / (double) preferredWidth) + 1);
			}
		}
		else
		{
			mAspectType = ASPECT_ROTARY;
			setSpacing(0);
		}

		// Sizes must be stored before setAdapter, because setAdapter copies them into the
		// adapter's new cells. A null adapter throws there in every aspect.
		setImageHeight(prefferedHeight);
		setImageWidth(preferredWidth);
		setAdapter(adapter);
	}
	
	public CoverFlow(final Context context)
	{
		super(context);
		// Without this, getChildStaticTransformation is never called and no aspect is drawn.
		this.setStaticTransformationsEnabled(true);
	}

	public CoverFlow(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		parseAttributes(context, attrs);
		this.setStaticTransformationsEnabled(true);
	}

	public void setAdapter(final SpinnerAdapter adapter)
	{
		// A null adapter also fails this check, since null is never an instance.
		if (!(adapter instanceof SimpleCoverFlowImageAdapter))
		{
			throw new IllegalArgumentException("The adapter should derive from "
					+ SimpleCoverFlowImageAdapter.class.getName());
		}

		final SimpleCoverFlowImageAdapter coverFlowImageAdapter = (SimpleCoverFlowImageAdapter) adapter;
		coverFlowImageAdapter.setWidth(imageWidth);
		coverFlowImageAdapter.setHeight(imageHeight);
		// Required for getChildDrawingOrder to take effect.
		setChildrenDrawingOrderEnabled(true);
		super.setAdapter(adapter);
	}
	
	private int getCenterOfCoverflow()
	{
		// This is the midpoint of the content area between the paddings, not of the full width.
		return (getWidth() - this.getPaddingLeft() - this.getPaddingRight()) / 2 + this.getPaddingLeft();
	}

	private static int getCenterOfView(final View view)
	{
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected boolean getChildStaticTransformation(final View child, final Transformation t)
	{
		final int childCenter = getCenterOfView(child);
		// The transformation is reused across children, so it is reset before any early return.
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		if (mAspectType == ASPECT_PLAIN)
		{
			// Returning false tells the framework to apply no transformation to this child.
			return false;
		}
		else if (mAspectType == ASPECT_ROTARY)
		{
			// This receives the pixel offset from centre, not an angle. Children must be
			// ImageViews.
			transformImageBitmapRotary((ImageView) child, t, childCenter - mCoveflowCenter);
		}
		else
		{
			final int childWidth = child.getWidth();
			final float rotationAngle;

			// A child within 20% of its width from centre stays flat. For example, a 200 px child
			// is flat within 40 px. Others tilt the full 35 degrees, facing the centre.
			if (Math.abs(childCenter - mCoveflowCenter) < (childWidth * mRotationLimitRatio))
			{
				rotationAngle = 0;
			}
			else
			{
				rotationAngle = sMaxRotationAngle * Math.signum(mCoveflowCenter - childCenter);
			}
			transformImageBitmapCoverflow(child, t, rotationAngle);
		}

		return true;
	}

	/**
	 * This is called during layout when the size of this view has changed. If
	 * you were just added to the view hierarchy, you're called with the old
	 * values of 0.
	 *
	 * @param w
	 *            Current width of this view.
	 * @param h
	 *            Current height of this view.
	 * @param oldw
	 *            Old width of this view.
	 * @param oldh
	 *            Old height of this view.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The centre is recomputed only on size changes. Getting a child's transform reads this
		// cached value.
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void parseAttributes(Context context, AttributeSet attrs)
	{
		Log.w("CoverFlow", "cannot parseAtributes.");
	}

	private void transformImageBitmapRotary(final ImageView child, final Transformation t, final int rotationAngle)
	{
		// Save and restore keep each child's transform from accumulating on the shared camera.
		mCamera.save();
		final Matrix cImageMatrix = t.getMatrix();
		// For an offset of 100: cDistance=30, cDistanceProl=0.12, x shift=-12, z=30. The push
		// grows with the square of the offset.
		float cDistance = Math.abs(rotationAngle) * 0.3f;
		float cDistanceProl = cDistance / 150f * 0.6f;

		mCamera.translate(-rotationAngle * cDistanceProl, 0.0f, cDistance);

		mCamera.getMatrix(cImageMatrix);

		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		// These two translations make the transform act about the child's centre, taken from its
		// layout params rather than its measured size.
		cImageMatrix.preTranslate(-(imageWidth / 2f), -(imageHeight / 2f));
		cImageMatrix.postTranslate((imageWidth / 2f), (imageHeight / 2f));
		mCamera.restore();

	}

	private void transformImageBitmapCoverflow(final View child, final Transformation t, final float rotationAngle)
	{
		mCamera.save();
		final Matrix imageMatrix = t.getMatrix();

		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);

		final int imageHeight = child.getLayoutParams().height;
		final int imageWidth = child.getLayoutParams().width;
		imageMatrix.preTranslate(-(imageWidth / 2f), -(imageHeight / 2f));
		imageMatrix.postTranslate((imageWidth / 2f), (imageHeight / 2f));
		mCamera.restore();
	}

	/**
	 * Returns the index of the child to draw for this iteration.
	 *
	 * @param i The current iteration.
	 * @return The index of the child to draw this iteration.
	 * @see #setChildrenDrawingOrderEnabled(boolean)
	 * @see #setChildrenDrawnWithCacheEnabled(boolean)
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i)
	{	
		// Assumes i==0 opens each drawing pass; lastPosition counts the children after the
		// selected one.
		if(i == 0)
			lastPosition = 0;
		// Left of the selection draws in order, the right side draws from the far end inward, and
		// the selected child draws last so it is on top. For 5 children with centre 2, the order
		// is 0,1,4,3,2.
		int center = getSelectedItemPosition() - getFirstVisiblePosition();
		if(i != childCount-1)
		{
			if(i<center)
			{
				return i;
			}
			lastPosition++;
			return childCount-lastPosition;
		}
		return center;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)for(int i=getChildCount() - 1; i >= 0 ; i--)
		{
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (mAspectType == ASPECT_PLAIN)
		{
			// The plain aspect halves horizontal fling speed.
			return super.onFling(e1, e2, velocityX / 2, velocityY);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
