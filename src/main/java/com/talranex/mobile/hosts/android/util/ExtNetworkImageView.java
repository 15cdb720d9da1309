package com.talranex.mobile.hosts.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * 
 * NetworkImageView that has some extra functionalities
 * We can choose scale type for network image and resources separately.
 * We can use surrogate url if the src passed from the view
 * starts with a "/"
 * 
 *
 */
public class ExtNetworkImageView extends NetworkImageView {
	
	private ScaleType resourceScaleType;
	private ScaleType networkImageScaleType;
	/**
	 * Zero means no resource image has been shown since the last slow network image; otherwise it
	 * holds the time in milliseconds of the last setImageResource call.
	 */
	private long lastImageSetTime;
	
	public ExtNetworkImageView(Context context) {
		super(context);
		resourceScaleType = ImageView.ScaleType.CENTER;
		networkImageScaleType = ImageView.ScaleType.CENTER_CROP;
		lastImageSetTime = 0;
	}
	
	public ExtNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resourceScaleType = ImageView.ScaleType.CENTER;
		networkImageScaleType = ImageView.ScaleType.CENTER_CROP;
		lastImageSetTime = 0;
	}
	
	public ExtNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resourceScaleType = ImageView.ScaleType.CENTER;
		networkImageScaleType = ImageView.ScaleType.CENTER_CROP;
		lastImageSetTime = 0;
	}
	
	/**
	 * Sets scale type for resource
	 * @param resourceScaleType
	 */
	public void setResourceScaleType(ScaleType resourceScaleType) {
		this.resourceScaleType = resourceScaleType;
	}
	/**
	 * Sets scale type for network loaded image
	 * @param networkImageScaleType
	 */
	public void setNetworkImageScaleType(ScaleType networkImageScaleType) {
		this.networkImageScaleType = networkImageScaleType;
	}
	
	@Override
	public void setDefaultImageResId(int defaultImage) {
		super.setDefaultImageResId(defaultImage);
		// The same resource doubles as the error image, so a failed load shows the placeholder
		// with resourceScaleType again.
		super.setErrorImageResId(defaultImage);
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.setScaleType(resourceScaleType);
		// Recorded so setImageBitmap can tell how long the bitmap took to replace this
		// placeholder.
		lastImageSetTime = System.currentTimeMillis();
	}
	
	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// A relative path such as "/img/a.jpg" gets the API base URL prefixed; null is passed on
		// unchanged.
		if(url != null && url.startsWith("/")) {
			// use surrogate base url
			url = ApiClient.getBaseUrl() + url;
		}
		super.setImageUrl(url, imageLoader);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// A bitmap that arrives with no placeholder shown, or within 100 ms of it, is shown at
		// once. Placeholder at t=1000 and bitmap at t=1080 gives no fade; at t=1300 it gets a 500
		// ms fade.
		if((lastImageSetTime == 0) || (System.currentTimeMillis() - lastImageSetTime <= 100)) {
			// image downloaded fast, just use it
			super.setImageBitmap(bm);
			this.setScaleType(networkImageScaleType);
			
		} else {
			// image downloaded took a while, do a transition to make it more fancy
			lastImageSetTime = 0;
			
			// transition to image
			final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
	                new ColorDrawable(android.graphics.Color.TRANSPARENT),
	                new BitmapDrawable(getContext().getResources(), bm) });
			
			this.setImageDrawable(transitionDrawable);
			this.setScaleType(networkImageScaleType);
			
			int duration = 500;
			transitionDrawable.startTransition(duration);
		}
	}

}
