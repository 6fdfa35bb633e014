/*
 * Classifies the current screen from its DisplayMetrics. The LDPI, QVGA and HVGA checks compare
 * fixed pixel sizes. The tablet and WQVGA checks use a diagonal in inches, the pixel diagonal
 * divided by densityDpi. Every call reads fresh metrics from the activity's default display, whose
 * width and height follow the current orientation.
 */
package com.torbebex.buildings.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Helpers to classify the device screen from its display metrics.
 */

public class ScreenDetector {
	
	private static DisplayMetrics getMetrics( Activity activity) {
		 
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
			
    public static boolean isLDPI( Activity activity) {
     	DisplayMetrics metrics = getMetrics(activity);
    	boolean result = false;
    	// Width alone decides, so any 240 px wide screen counts, whatever its height or density.
    	if (metrics.widthPixels == 240){
    		result = true;
    	}
		return result;
    }
	
    
    public static boolean isQVGA(Activity activity) {
        DisplayMetrics metrics = getMetrics(activity);
        boolean result = false;
    	// Exact portrait sizes only; in landscape the width and height swap and the test fails.
    	if (metrics.widthPixels == 240 && metrics.heightPixels == 320){
        	result = true;
        }
        return result;
    }
    
    
    public static boolean isHVGA( Activity activity) {
     	DisplayMetrics metrics = getMetrics(activity);
    	boolean result = false;
    	if (metrics.widthPixels == 320 && metrics.heightPixels == 480){
    		result = true;
    	}
		return result;
    }
    
    public static boolean isTablet( Activity activity) {
    	
    	DisplayMetrics metrics = getMetrics(activity);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
 
		double x = (double) w * w;
		double y = (double) h * h;
		double sum = x + y;
 
		double s = Math.sqrt(sum);
 
		// densityDpi is the density bucket, so the diagonal is approximate; e.g. 800x1280 at 213
		// dpi gives sqrt(2278400) ≈ 1509.4 px / 213 ≈ 7.09 in, above 6.9.
		float screenSize = (float) (s / metrics.densityDpi);
		boolean tablet = false;

		if (screenSize>6.9 || (w >= 600 && h >= 1024)) {
			tablet = true;
		}
		return tablet;

    }

		/**
 * True for a 120 dpi screen with a diagonal between 3.4 and 4.2 inches.
 */

    public static boolean isWQVGA(Activity activity) {

    	DisplayMetrics metrics = getMetrics(activity);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		double x = (double) w * w;
		double y = (double) h * h;
		double sum = x + y;

		double s = Math.sqrt(sum);

		float screenSize = (float) (s / metrics.densityDpi);
		boolean WQVGA = false;

		// e.g. 240x400 at 120 dpi: sqrt(217600) ≈ 466.5 px / 120 ≈ 3.89 in, inside the range.
		if ((metrics.densityDpi == DisplayMetrics.DENSITY_LOW) && (screenSize>3.4 && screenSize<4.2 )) {
			WQVGA = true;
		}
		return WQVGA;
    }
 
  
}
