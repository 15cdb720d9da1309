package com.talranex.mobile.hosts.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Contains convenience methods to set fonts to
 * every TextView on a specific ViewGroup
 * 
 */
public final class TypefaceUtils {
	
	/**
	 * Both faces are loaded lazily from assets on first use and then kept for the life of the
	 * process.
	 */
	private static Typeface regularTypeface;
	private static Typeface boldTypeface;
	
	/**
	 * This method set the correct Typeface to every TextView
	 * on the specified ViewGroup. Generally, in your activity's
	 * onCreate method, you end calling setContentView and then
	 * TypefaceUtils.applyFonts.
	 * The following assets should be available under assets/fonts:
	 * <ul>
	 * <li>ProximaNovaRegular.ttf</li>
	 * <li>ProximaNovaBold.ttf</li>
	 * </ul>
	 *
	 * @param context
	 * @param root The first element of the view hierarchy.
	 */
	public static void applyFonts(Context context, View root) {
	    try {
	    	// Both faces are reloaded if either is missing, so the pair always comes from the same
	    	// load.
	    	if (regularTypeface == null || boldTypeface == null) {
	    		loadTypefaces(context);
	    	}
	    	if (root instanceof ViewGroup) {
	    		ViewGroup viewGroup = (ViewGroup)root;
	    		int childViews = viewGroup.getChildCount();
	    		for (int i = 0; i < childViews; i++)
	    			applyFonts(context, viewGroup.getChildAt(i));
	    	} else if (root instanceof TextView) {
    			Typeface currentTypeface = ((TextView)root).getTypeface();
	    		// Only plain BOLD gets the bold asset. BOLD_ITALIC and ITALIC stay on the regular
	    		// face with their style applied.
	    		if (currentTypeface != null && currentTypeface.getStyle() == Typeface.BOLD) {
	    			((TextView)root).setTypeface(boldTypeface);
	    		} else  if (currentTypeface != null) {
	    			((TextView)root).setTypeface(regularTypeface , currentTypeface.getStyle());
	    		} else {
	    			((TextView)root).setTypeface(regularTypeface);
	    		}
	    	}
	    } catch (Throwable t) {
	        // Each recursive call catches its own failure, so one failing child does not stop its
	        // siblings.
	        t.printStackTrace();
	    }
	}
	
	private static void loadTypefaces(Context context) {
		regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaRegular.ttf");
		boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNovaBold.ttf");
	}
	
	/**
	 * Retrieves the Bold Typeface
	 */
	public static Typeface getBoldTypeface(Context context) {
		// This uses the same lazy load as applyFonts, so it can be called before any view is
		// styled.
		if (regularTypeface == null || boldTypeface == null) {
    		loadTypefaces(context);
    	}
		return boldTypeface;
	}

}
