/*
 * A TextView that applies a font asset named in its XML attributes and also reads a boolean
 * feature flag from those attributes. Loaded Typeface objects are cached in a static map keyed by
 * asset name, so each font file is read from assets once per process and shared by every instance.
 */
package com.melrelix.motorsports.content.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melrelix.motorsports.R;

import java.util.HashMap;

public class TypeFaceTextView extends TextView {
	/**
	 * Shared across all instances and keyed by the bare asset name, without the "fonts/" prefix.
	 */
	private static HashMap<String,Typeface> mTypeFaces = new HashMap<String,Typeface>();
	protected boolean mFeatureEnabled = true;
	
	public TypeFaceTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    public void init(Context context, AttributeSet attrs){
		// Skipped in the layout editor preview and when the view is created in code without
		// attributes, so the default font and an enabled flag remain.
		if(!isInEditMode() && attrs!=null) {
			final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TypeFaceTextView);
			if(arr != null) {
				// styleable index 1: feature flag, index 0: typeface asset name
				mFeatureEnabled = arr.getBoolean(1, true);
				String assetTypeface = arr.getString(0);
				if(assetTypeface != null && assetTypeface.length() > 0) {
					Typeface font = mTypeFaces.get(assetTypeface);
					if(font != null) this.setTypeface(font);
					else {
						// Asset names from XML are resolved under the assets "fonts/" folder.
						Typeface font2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + assetTypeface);
					    mTypeFaces.put(assetTypeface, font2);
					    this.setTypeface(font2);
					}
				}
				arr.recycle();
			}
		}
    }
    
    public boolean isFeatureEnabled() {
    	return mFeatureEnabled;
    }
    
    /**
     * Unlike init, the path is used exactly as given, with no "fonts/" prefix, and the result is
     * not cached.
     */
    public void setAssetTypeface(String assetFilename) {
    	Typeface font = Typeface.createFromAsset(getContext().getAssets(), assetFilename);
    	setTypeface(font);
    }
}
