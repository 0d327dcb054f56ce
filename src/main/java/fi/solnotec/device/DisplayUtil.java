package fi.solnotec.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import fi.solnotec.log.Logger;

/**
 * Class for retrieving display information like metrics and application area size.
 */
public class DisplayUtil
{
	private static final String TAG = DisplayUtil.class.getSimpleName();
	
	private Context mContext;
	private WindowManager mWindowManager;
	private Display mDisplay;
	
	private DisplayMetrics mDisplayMetrics;

	private int mAppAreaWidthInPixels, mAppAreaHeightInPixels;
	private int mDisplayWidthInPixels, mDisplayHeightInPixels;
	private float mHorizontalDPI, mVerticalDPI;
	private float mDisplayWidthInInches, mDisplayHeightInInches, mDisplayDiagonalInInches;
	private float mDisplayWidthInMm, mDisplayHeightInMm, mDisplayDiagonalInMm;
	
	private static final float INCH_TO_MM = 25.4f;
	
	public DisplayUtil( Context context )
	{
		Logger.logF();
		
		mContext = context;
		
		update();
	}
	
	/**
	 * Updates the display information like screen size in pixels, inches and
	 * millimetres, resolution and density.
	 * This method has to be called every time when android configuration has changed, 
	 * in order that the current information is up-to-date. 
	 */
	public void update()
	{
		Logger.logF();
		
		// The service is looked up again on every update. If it or the default display is missing,
		// every field keeps its previous value, which is zero right after construction.
		mWindowManager = (WindowManager) mContext.getSystemService( Context.WINDOW_SERVICE );
		if ( mWindowManager != null )
		{
			Logger.logV( TAG, "WindowManager: " + mWindowManager.toString() );
			mDisplay = mWindowManager.getDefaultDisplay();
			if ( mDisplay != null )
			{
				Logger.logV( TAG, "Display: " + mDisplay.toString() );
				
				mDisplayMetrics = new DisplayMetrics();
				mDisplay.getMetrics( mDisplayMetrics );
				Logger.logV( TAG, "DisplayMetrics: " + mDisplayMetrics.toString() );
				
				// get application area size in pixels
				mAppAreaWidthInPixels = mDisplayMetrics.widthPixels;
				mAppAreaHeightInPixels = mDisplayMetrics.heightPixels;
				Logger.logV( TAG, 
					"Application area size in pixels: " + mAppAreaWidthInPixels + "x" + mAppAreaHeightInPixels );

				// default value from application area size 
				mDisplayWidthInPixels = mAppAreaWidthInPixels;
				mDisplayHeightInPixels = mAppAreaHeightInPixels;
				// actual display size from various API methods, depending on the android version
				if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 )
				{
					// ICS, JB
					try
					{
						Logger.logV( TAG, "Retrieving real display size by invoking getRaw*" );
						mDisplayWidthInPixels = (Integer) Display.class.getMethod("getRawWidth").invoke( mDisplay );
						mDisplayHeightInPixels = (Integer) Display.class.getMethod("getRawHeight").invoke( mDisplay );
					}
					catch ( Exception e )
					{
						//ignore
					}
				}
				else if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
				{
					// JB 4.2+
					try
					{
						Logger.logV( TAG, "Retrieving real display size by invoking getRealSize" );
						Point realSize = new Point();
						// getRealSize fills the passed Point in place. If the reflective call
						// throws, the application area size stays.
						Display.class.getMethod( "getRealSize", Point.class ).invoke( mDisplay, realSize );
						mDisplayWidthInPixels = realSize.x;
						mDisplayHeightInPixels = realSize.y;
					}
					catch ( Exception e )
					{
						//ignore
					}
				}

				Logger.logV( TAG, 
					"Real display area size in pixels: " + mDisplayWidthInPixels + "x" + mDisplayHeightInPixels );
				
				// display density in ppi, note this value may not always be precise
				mHorizontalDPI = mDisplayMetrics.xdpi;
				mVerticalDPI = mDisplayMetrics.ydpi;
				Logger.logV( TAG, "Display density in ppi: " + mHorizontalDPI + "x" + mVerticalDPI );
				
				// get display width and height in inches
				mDisplayWidthInInches = (float) mDisplayWidthInPixels / mHorizontalDPI;
				mDisplayHeightInInches = (float) mDisplayHeightInPixels / mVerticalDPI;
				// get display diagonal size in inches using the Pythagorean theorem 
				mDisplayDiagonalInInches = (float) Math.sqrt( mDisplayWidthInInches * mDisplayWidthInInches 
						+ mDisplayHeightInInches * mDisplayHeightInInches );
				Logger.logV( TAG, "Display size in inches: " + mDisplayDiagonalInInches 
						+ " (" + mDisplayWidthInInches + "x" + mDisplayHeightInInches + ")" );
				
				// get display width and height in mm
				mDisplayWidthInMm = mDisplayWidthInInches * INCH_TO_MM;
				mDisplayHeightInMm = mDisplayHeightInInches * INCH_TO_MM;
				mDisplayDiagonalInMm = mDisplayDiagonalInInches * INCH_TO_MM;
				Logger.logV( TAG, "Display size in mm: " 
						+ mDisplayDiagonalInMm + " (" + mDisplayWidthInMm + "x" + mDisplayHeightInMm + ")" );
			}            
		}
	}

	/**
	 * Uses the sizes from the last update. The result is the left offset as a fraction of half the
	 * display width, and the right offset is its negation. Example: a 120 mm wide display gives 60
	 * mm uncalibrated. A 63 mm target gives a left offset of -1.5 mm, which is -0.025 relative.
	 */
	public float getVrIpdOffset( float targetIpd )
	{
		// calculate uncalibrated value
		float uncalIPD = mDisplayWidthInMm / 2.0f;
		Logger.logV( TAG, "VR IPD uncalibrated: " + uncalIPD + ", target after calibration: " + targetIpd );
		
		float leftOffsetMm = ( uncalIPD - targetIpd ) / 2.0f;
		float rightOffsetMm = -leftOffsetMm;
		Logger.logV( TAG, "VR IPD correction (mm) left: " + leftOffsetMm + " right: " + rightOffsetMm );
		
		float leftOffsetRel = leftOffsetMm / ( mDisplayWidthInMm / 2 );
		float rightOffsetRel = rightOffsetMm / ( mDisplayWidthInMm / 2 );
		Logger.logV( TAG, "VR IPD correction (%): left " + leftOffsetRel + " right: " + rightOffsetRel );
		
		// relative correction
		return leftOffsetRel;
	}
	
	/**
	 * Unlike the IPD offset, this result is relative to the full display height. Example: 68 mm
	 * height and a 4 mm border give 38 mm uncalibrated. A 40 mm target gives +2 mm, about 0.029
	 * relative.
	 */
	public float getVrEdgeOffset( float targetEdgeDistanceMm, float displayBorderWidthMm )
	{
		// calculate uncalibrated value
		float uncalEdgeDistance = mDisplayHeightInMm / 2.0f + displayBorderWidthMm;
		Logger.logV( TAG, 
			"VR Edge Distance uncalibrated: " + uncalEdgeDistance + ", target after calibration: " + targetEdgeDistanceMm );
		
		float offsetMm = targetEdgeDistanceMm - uncalEdgeDistance;
		Logger.logV( TAG, "VR Edge Distance correction (mm): " + offsetMm );

		float offsetRel = offsetMm / mDisplayHeightInMm;
		Logger.logV( TAG, "VR Edge Distance correction (%): " + offsetRel );

		// relative correction
		return offsetRel;
	}
	
	public float getVrScaleFactor()
	{
		return 1.0f;
	}

}
