/*
 * Keeps one shared native rendering engine alive while any OrionSurfaceView exists, and connects
 * it to license checks, sensor input, tags and raw resources. Each view registers through
 * onViewCreated and onViewDestroyed; the first registration builds the instance and the last
 * teardown destroys it, so the next view gets a fresh instance and a fresh license scan. At
 * construction, license files are gathered from four sources, the native side is created, and
 * watermarks and features from every valid license are pushed to it. Lifecycle, tag and resource
 * calls from views are forwarded to native methods through this instance.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import fi.solnotec.licensing.LicenseVerifier;
import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Orion360 {
	private final static String TAG = "Orion360";
	
	private final static String LICENSE_PARAM_LOGO_VALUE_SOLNOTEC = "solnotec";
	private final static String LICENSE_PARAM_LOGO_VALUE_KOLOR = "kolor";
	private final static String LICENSE_PARAM_LOGO_VALUE_LIVESPHERE = "livesphere";
	private final static String LICENSE_PARAM_LOGO_VALUE_NONE = "none";

	static {
		// Loading native library
		Logger.logD(TAG, "Loading library 'Orion 360'...");
		// Runs when the class is first used, so the native library is loaded before any native
		// method below can be called.
		System.loadLibrary("orion360");
		Logger.logD(TAG, "Library loaded.");		
	}

	/**
	 * Counts live views that share mInstance; onViewCreated and onViewDestroyed must be called in
	 * pairs for the count to reach zero.
	 */
	private static int mOrionViewCount = 0;
	protected static Orion360 onViewCreated(OrionSurfaceView orionView) {
		if (orionView == null) {
			// Invalid view!
			return null;
		}
		// The instance is built with the first view's context, and later views reuse it whatever
		// their own context is.
		if (mInstance == null) {
			mInstance = new Orion360(orionView.getContext());
		}
		mOrionViewCount++;
		return mInstance;
	}
	protected static void onViewDestroyed(OrionSurfaceView orionView) {
		if (orionView == null) {
			// Invalid view!
			return;
		}
		mOrionViewCount--;
		// Only the last destroyed view tears the engine down; with two views, the first destroy
		// brings the count from 2 to 1 and leaves the instance running.
		if (mOrionViewCount == 0) {
			if (mInstance != null) {
				mInstance.onDestroy();
			}
			mInstance = null;
		}
	}
	protected static Orion360 getInstance() {
		return mInstance;
	}

	private static Orion360 mInstance = null;
	private Context mAppContext = null;

	/**
	 * Licenses that passed verification, in scan order; the first entry is treated as the active
	 * license.
	 */
	private List<LicenseVerifier> mValidLicenses = new ArrayList<LicenseVerifier>();
	private List<LicenseVerifier> mInvalidLicenses = new ArrayList<LicenseVerifier>();
	/**
	 * One report string per invalid license, as "name: status message"; valid licenses add no
	 * report.
	 */
	private List<String> mLicenseVerificationReports = new ArrayList<String>();
	private SoundPool mSoundPool;
	private SensorFusion mSensorFusion;
	private OrientationListener mOrientationListener = null;

    private int currentUVIndex1 = 0;
    private int currentUVIndex2 = 0;

    private Orion360(Context appContext) {
		Logger.logD(TAG, "Creating Orion 360 Context: thread = " + Thread.currentThread().getName());

		mAppContext = appContext;
		// Licenses are verified before nativeOnCreate, and applyLicenseParams runs only after it,
		// so the native watermark and feature calls follow native creation.
		verifyAvailableLicenses();

		mSensorFusion = new SensorFusion(mAppContext);

		nativeOnCreate();

		applyLicenseParams();
        // Stores the two indices returned for wall 0 in currentUVIndex1 and currentUVIndex2.
        int idx[] = CubeMapUV.updateCubemapWallIndex(0);
        currentUVIndex1 = idx[0];currentUVIndex2 = idx[1];
    }

	protected void onDestroy() {
		Logger.logD(TAG, "onDestroy()");

		if (mSensorFusion != null) {
			mSensorFusion.destroy();
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			// The sound pool is nulled after release so a second onDestroy skips it, while
			// mSensorFusion keeps its reference.
			mSoundPool = null;
		}

		nativeOnDestroy();
	}	

	protected void onResume() {
		Logger.logD(TAG, "onResume(): thread = " + Thread.currentThread().getName());

		// Sensor listening is started before the native resume and, in onPause, stopped before the
		// native pause.
		mSensorFusion.startListening();

		nativeOnResume();
	}

	protected void onPause() {
		Logger.logD(TAG, "onPause(): thread = " + Thread.currentThread().getName());

		mSensorFusion.stopListening();		

		nativeOnPause();
	}

	protected SensorFusion getSensorFusion() {
		return mSensorFusion;
	}

	private LicenseVerifier getActiveLicense() {
		// The active license depends on scan order: external files come first, then internal
		// files, assets and raw resources.
		if (mValidLicenses.size() == 0) {
			return null;
		} else {
			return mValidLicenses.get(0);
		}
	}

	// ===================================================================================
	// Public methods

	public final List<String> getLicenseVerificationReports() {
		return mLicenseVerificationReports;
	}

	public final boolean isLicenseValid() {
		return (getActiveLicense() != null);
	}

	public final boolean isLicenseFeatureEnabled(final String featureID) {
		final LicenseVerifier activeLicense = getActiveLicense();
		if (activeLicense == null) {
			return false;
		} else {
			// Search for the feature from any of the valid licenses
			for (final LicenseVerifier lic : mValidLicenses) {
				final List<String> features = lic.getEnabledFeatures();
				if (features.contains(featureID)) {
					return true;
				}
			}
			return false;
		}
	}

	public final void verifyLicense() throws OrionVideoView.LicenseVerificationException {
		if (!isLicenseValid()) {
			// The count logged is that of invalid license files, and the exception carries their
			// reports so callers can see why each one failed.
			Logger.logE(TAG, "No acceptable license key found in " + mInvalidLicenses.size() + " files"); 
			throw new OrionVideoView.LicenseVerificationException(
				"No valid license for the current application could be found"
				,mLicenseVerificationReports.toArray(new String[mLicenseVerificationReports.size()])
			);
		}
	}

	public final void verifyLicenseFeature(String featureID) throws OrionVideoView.LicenseVerificationException {
		// Checked first, so a missing license is reported as such before any feature is looked up.
		verifyLicense();
		if (!isLicenseFeatureEnabled(featureID)) {
			throw new OrionVideoView.LicenseVerificationException(
					"Feature '" + featureID + "' is not enabled in any found valid license"
					,mLicenseVerificationReports.toArray(new String[mLicenseVerificationReports.size()])
					);
		}
	}

	// ===================================================================================
	// Internal methods

	private final void verifyAvailableLicenses() {
		// Clearing first makes the scan a full rebuild rather than adding to earlier results.
		mValidLicenses.clear();
		mInvalidLicenses.clear();
		mLicenseVerificationReports.clear();

		try {
			// Verifying all .lic files in external storage
			final String externalStorageState = Environment.getExternalStorageState();
			// External files are scanned only when storage is mounted, either writable or
			// read-only; otherwise that source is skipped and the rest still run.
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
				for (final String filename : mAppContext.getExternalFilesDir(null).list()) {
					if (filename.endsWith(".lic")) {
						final LicenseVerifier verifier= new LicenseVerifier();
						final boolean isLicenseValid = verifier.verifyLicensePublicFile(mAppContext, mAppContext.getExternalFilesDir(null) + File.separator + filename);
						if (isLicenseValid) {
							Log.i(TAG, "Found valid license from private external files: " + filename);
							mValidLicenses.add(verifier);
						} else {
							Log.i(TAG, "Found invalid license from private external files: " + filename);
							mInvalidLicenses.add(verifier);			
							mLicenseVerificationReports.add(filename + ": " + verifier.getLicenseStatus().getMessage());
						}
					}
				}			
			}

			// Verifying all .lic files in internal storage
			for (final String filename : mAppContext.getFilesDir().list()) {
				if (filename.endsWith(".lic")) {
					final LicenseVerifier verifier= new LicenseVerifier();
					final boolean isLicenseValid = verifier.verifyLicensePrivateFile(mAppContext, filename);
					if (isLicenseValid) {
						Log.i(TAG, "Found valid license from private internal files: " + filename);
						mValidLicenses.add(verifier);
					} else {
						Log.i(TAG, "Found invalid license from private internal files: " + filename);
						mInvalidLicenses.add(verifier);
						mLicenseVerificationReports.add(filename + ": " + verifier.getLicenseStatus().getMessage());
					}
				}
			}

			// Verifying all .lic assets
			for (final String filename : mAppContext.getAssets().list("")) {
				if (filename.endsWith(".lic")) {
					final LicenseVerifier verifier= new LicenseVerifier();
					final boolean isLicenseValid = verifier.verifyLicenseAsset(mAppContext, filename);
					if (isLicenseValid) {
						Log.i(TAG, "Found valid license asset: " + filename);
						mValidLicenses.add(verifier);
					} else {
						Log.i(TAG, "Found invalid license asset: " + filename);
						mInvalidLicenses.add(verifier);
						mLicenseVerificationReports.add(filename + ": " + verifier.getLicenseStatus().getMessage());
					}
				}
			}

			final String packagename = mAppContext.getPackageName();
			try {
				// Iterate all raw resources via reflection
				final Class<?> rawClass = Class.forName(packagename + ".R$raw");
				final List<Integer> resourceIDs = new ArrayList<Integer>();
				final List<String> resourceFilenames = new ArrayList<String>();
				for( final Field f : rawClass.getFields() ) {
					final String filename = packagename + ".R$raw." + f.getName();
					if( f.getName().endsWith("_lic")) {
						// f.getInt(null) reads the static field, which holds the resource ID.
						resourceIDs.add(f.getInt(null));
						resourceFilenames.add(f.getName());
					}
				}
				for (int idx = 0; idx < resourceIDs.size(); idx++) {
					final LicenseVerifier verifier = new LicenseVerifier();
					final boolean isLicenseValid = verifier.verifyLicenseResource(mAppContext, resourceIDs.get(idx));
					if (isLicenseValid) {
						Log.i(TAG, "Found valid license resource: " + resourceFilenames.get(idx));
						mValidLicenses.add(verifier);
					} else {
						Log.i(TAG, "Found invalid license resource: " + resourceFilenames.get(idx));
						mInvalidLicenses.add(verifier);
						mLicenseVerificationReports.add(resourceFilenames.get(idx) + ": " + verifier.getLicenseStatus().getMessage());
					}				
				}
			} catch (ClassNotFoundException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			} catch (IllegalArgumentException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			} catch (IllegalAccessException e) {
				Logger.logE(TAG, Log.getStackTraceString(e));
			}
		} catch (IOException e) {
			Logger.logE(TAG, "Encountered exception while validating license: " + e.getMessage());	
		}
	}

	final void applyLicenseParams() {
		// Counts every logo entry, "none" included, so a license that lists only "none" enables no
		// watermark and still prevents the defaults.
		int logoCount = 0;

		nativeClearWatermarks();
		for (final LicenseVerifier verifier : mValidLicenses) {
			final List<String> licenseLogos= verifier.getEnabledLogos();
			for (final String logo : licenseLogos) {
				logoCount++;
				if (logo.equals(LICENSE_PARAM_LOGO_VALUE_NONE)) continue;
				nativeEnableWatermark(logo);
			} 
		}
		// With no valid licenses, or valid ones that list no logos, the two default watermarks are
		// shown; for example, one license listing ["none"] gives logoCount 1, so neither is
		// enabled.
		if (logoCount == 0) {
			nativeEnableWatermark(LICENSE_PARAM_LOGO_VALUE_SOLNOTEC);
			nativeEnableWatermark(LICENSE_PARAM_LOGO_VALUE_KOLOR);
		}

		nativeClearFeatures();
		// Features from every valid license are enabled in turn; a feature listed by two licenses
		// is sent to native twice.
		for (final LicenseVerifier verifier : mValidLicenses) {
			final List<String> licenseFeatures= verifier.getEnabledFeatures();
			for (final String feature : licenseFeatures) {
				nativeEnableFeature(feature);
			} 
		}
	}

	protected void createTag(int tagID) {
		nativeCreateTag(tagID);
	}

	protected void deleteTag(int tagID) {
		nativeDeleteTag(tagID);
	}

	protected void deleteAllTags() {
		nativeDeleteAllTags();
	}

	protected void hideTag(int tagID) {
		nativeHideTag(tagID);
	}

	protected void hideAllTags() {
		nativeHideAllTags();
	}

	protected void setTagLocation(int tagID, Vec3F location) {
		// Unpacks the vector into x, y, z; location must not be null.
		nativeSetTagLocation(tagID, location.x, location.y, location.z);
	}

	protected void setTagRotation(int tagID, QuatF rotation) {
		// The quaternion is passed w first, then x, y, z, matching the native parameter order.
		nativeSetTagRotation(tagID, rotation.w, rotation.x, rotation.y, rotation.z);
	}

	protected void setTagAssetFilename(int tagID, String assetFilename) {
		nativeSetTagAssetFilename(tagID, assetFilename);
	}

	protected void setTagScale(int tagID, float scaleX, float scaleY) {
		nativeSetTagScale(tagID, scaleX, scaleY);
	}

	protected void setTagAlpha(int tagID, float alpha) {
		nativeSetTagAlpha(tagID, alpha);
	}

	protected void setTagTranslation(int tagID, float translationX, float translationY) {
		nativeSetTagTranslation(tagID, translationX, translationY);
	}

	public long[] openRawResourceFd(int resid) {
		Resources res = mAppContext.getResources();
		AssetFileDescriptor assetfd = null;

		try {
			// Only works for a resource stored uncompressed, since it is opened as a file
			// descriptor with an offset and length inside the package.
			assetfd = res.openRawResourceFd(resid);
			if (assetfd != null) {
				ParcelFileDescriptor parcelfd = assetfd.getParcelFileDescriptor();
				long offset = assetfd.getStartOffset();
				long length = assetfd.getLength();
				// detachFd hands the raw descriptor to the caller, so closing assetfd in the
				// finally block does not close it; whoever gets the array must close the fd.
				int fd = parcelfd.detachFd();
				// Result layout is {fd, offset, length}, with the int fd widened to long.
				return new long[] {fd, offset, length};
			} else {
				Logger.logE(TAG, "Could not load asset: " + res.getResourceName(resid));
				// When no descriptor is returned, the result is an array of three zeros; a missing
				// resource instead gives null through the catch below.
				return new long[3];
			}				
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (assetfd != null) assetfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ===================================================================================
	// Native methods

	private native void nativeClearFeatures();
	private native void nativeEnableFeature(String feature);
	private native void nativeClearWatermarks();
	private native void nativeEnableWatermark(String watermark);
	/**
	 * These lifecycle natives are driven by the constructor, onDestroy, onResume and onPause
	 * above.
	 */
	protected native void nativeOnCreate();
	protected native void nativeOnDestroy();
	protected native void nativeOnResume();
	protected native void nativeOnPause();	
	protected native void nativeLoadRawResource(String filename, int fd, int type, long offset, long length);
	protected native void nativeCreateTag(int tagID);
	protected native void nativeDeleteTag(int tagID);
	protected native void nativeDeleteAllTags();
	protected native void nativeHideTag(int tagID);
	protected native void nativeHideAllTags();
	protected native void nativeSetTagLocation(int tagID, float x, float y, float z);
	protected native void nativeSetTagRotation(int tagID, float w, float x, float y, float z);
	protected native void nativeSetTagAssetFilename(int tagID, String assetFilename);
    protected native void nativeScreenshotFX();
	protected native void nativeSetTagScale(int tagID, float scaleX, float scaleY);
	protected native void nativeSetTagAlpha(int tagID, float alpha);
	protected native void nativeSetTagTranslation(int tagID, float translationX, float translationY);
}
