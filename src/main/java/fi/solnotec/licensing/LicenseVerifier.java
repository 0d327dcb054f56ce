/*
 * Checks a license blob for the running app. Four loaders read the bytes from app-private storage,
 * a filesystem path, an asset or a raw resource, and each hands them to verifyLicense. That method
 * parses the bytes into a key-to-list map and checks the map against the app's package name. It
 * then copies the logo and feature lists and verifies the signature with an RSA key from
 * getPublicKey. The results are kept in instance state that the getters expose, and each verify
 * call replaces them.
 */
package fi.solnotec.licensing;

import android.content.Context;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final public class LicenseVerifier {
    public static final String TAG = "LicenseManager";

    /**
     * Keys looked up in the parsed license map, whose list values fill mEnabledLogos and
     * mEnabledFeatures.
     */
    public static final String LICENSE_PARAM_LOGO_KEY                   = "logo";
    public static final String LICENSE_PARAM_ENABLED_FEATURES_EXPLICIT_KEY   = "enableFeatureExplicit";

    /**
     * Feature names; verification copies the feature list as given and never compares it with
     * these.
     */
    public static final String LICENSE_FEATURE_TAGS = "tags";
    public static final String LICENSE_FEATURE_PREVIEW = "preview_image";
    public static final String LICENSE_FEATURE_KOLOR_SHADERS = "kolor_shaders";
    public static final String LICENSE_FEATURE_SCREENSHOTS = "screenshots";
    public static final String LICENSE_FEATURE_VIEWPORT_SPLIT = "viewport_split";

    /**
     * Reads as a denial until a verify call stores a real outcome.
     */
    private LicenseStatus mLicenseStatus = LicenseStatus.ACCESS_DENIED_NOT_VERIFIED;
    /**
     * Null until the first verify call. It is then replaced on each parse, even when the license
     * is rejected, but kept as before when reading the bytes fails.
     */
    private HashMap<String, ArrayList<String>> mMessage = null;
    /**
     * The getters return these lists themselves, not copies, and verifyLicense clears and refills
     * them in place.
     */
    private List<String> mEnabledLogos = new ArrayList<String>();
    private List<String> mEnabledFeatures = new ArrayList<String>();

    public LicenseVerifier() {}

    public final LicenseStatus getLicenseStatus() {
        return mLicenseStatus;
    }

    public final HashMap<String, ArrayList<String>> getLicenseMessage() {
        return mMessage;
    }

    public final List<String> getEnabledLogos() {
        return mEnabledLogos;
    }

    public final List<String> getEnabledFeatures() {
        return mEnabledFeatures;
    }

    /**
     * openFileInput opens a file in the app's private storage. Any IOException, including a
     * missing file, sets ERROR_IO and returns false.
     */
    public final boolean verifyLicensePrivateFile(Context context, String licenseFilename) {
        InputStream fis = null;
        boolean is_valid = false;

        try {
            byte[] inbytes = FileUtils.readFully(context.openFileInput(licenseFilename));

            is_valid = verifyLicense(context, inbytes);
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
            fis = null;
        }

        return is_valid;
    }

    /**
     * licenseFilename is opened directly as a filesystem path. If closing fails, the error is only
     * logged and the result is unchanged.
     */
    public final boolean verifyLicensePublicFile(Context context, String licenseFilename) {
        InputStream fis = null;
        boolean is_valid = false;

        try {
            fis = new BufferedInputStream(new FileInputStream(licenseFilename));
            byte[] inbytes = FileUtils.readFully(fis);

            is_valid = verifyLicense(context, inbytes);
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
            fis = null;
        }

        return is_valid;
    }

    /**
     * The name is resolved inside the app's bundled assets.
     */
    public final boolean verifyLicenseAsset(Context context, String licenseFilename) {
        InputStream fis = null;
        boolean is_valid = false;

        try {
            byte[] inbytes = FileUtils.readFully(context.getAssets().open(licenseFilename));

            is_valid = verifyLicense(context, inbytes);
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
            fis = null;
        }

        return is_valid;
    }

    /**
     * resid is a raw resource id. An unknown id raises Resources.NotFoundException, which is a
     * RuntimeException and so is not caught here.
     */
    public final boolean verifyLicenseResource(Context context, int resid) {
        InputStream fis = null;
        boolean is_valid = false;

        try {
            byte[] inbytes = FileUtils.readFully(context.getResources().openRawResource(resid));

            is_valid = verifyLicense(context, inbytes);
        } catch (IOException e) {
            mLicenseStatus = LicenseStatus.ERROR_IO;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
            fis = null;
        }

        return is_valid;
    }

    /**
     * The message check runs first and the signature is only checked if it passes; true is
     * returned only when both pass.
     */
    private final boolean verifyLicense(Context context, byte[] licenseBytes){
        boolean is_valid = false;
        // Cleared first so that a rejected license never leaves lists from an earlier call.
        mEnabledLogos.clear();
        mEnabledFeatures.clear();

        //Parse license message from binary bytes
        mMessage = LicenseParser.parseLicenseMessage(licenseBytes);
        // Verify that the license message matches the application
        LicenseStatus licstatus = LicenseAnalyzer.verifyLicenseMessageValidity(mMessage, context.getPackageName());

        // ACCESS_DENIED_VALID_MESSAGE is the analyzer's pass value; any other status ends the
        // check and is stored as it is.
        if (licstatus != LicenseStatus.ACCESS_DENIED_VALID_MESSAGE) {
            mLicenseStatus = licstatus;
        } else {
            // Parse license parameters if the license had a valid message part
            List<String> logos = mMessage.get(LICENSE_PARAM_LOGO_KEY);

            // The lists are filled before the signature is checked, so they stay filled if the
            // signature then fails; callers should check getLicenseStatus before using them.
            if(logos != null) {
                mEnabledLogos.addAll(logos);
            }

            List<String> features = mMessage.get(LICENSE_PARAM_ENABLED_FEATURES_EXPLICIT_KEY);

            if(features != null) {
                mEnabledFeatures.addAll(features);
            }

            try {
                RSAPublicKey publickey = CryptUtils.decodePublicKey("RSA", getPublicKey());
                // Verify license signature validity
                licstatus = LicenseAnalyzer.verifyLicenseSignatureValidity(licenseBytes, publickey);

                // ACCESS_DENIED_VALID_SIGNATURE means the signature passed; any other value is
                // stored as the final status.
                if (licstatus != LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE) {
                    mLicenseStatus = licstatus;
                } else {
                    // The license signature was valid. At this point, the message was already
                    // verified. Therefore the license is valid
                    mLicenseStatus = LicenseStatus.ACCESS_GRANTED_VALID_LICENSE;
                    is_valid = true;
                }
            } catch (InvalidKeySpecException e) {
                // A key that cannot be decoded is reported as an internal error, not as an invalid
                // license.
                mLicenseStatus = LicenseStatus.ERROR_INTERNAL;
            } catch (NoSuchAlgorithmException e) {
                mLicenseStatus = LicenseStatus.ERROR_INTERNAL;
            }
        }
        return is_valid;
    }

    // Encoded RSA public key, supplied by native code
    final native static byte[] getPublicKey();
}
