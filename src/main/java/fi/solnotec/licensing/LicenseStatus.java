/*
 * Lists the possible outcomes of a license check, each tied to a fixed integer code and a
 * user-facing message, so a result can be passed around as a plain int and turned back into a
 * constant. Zero grants access, -1 to -5 are check stages and denials, -11 to -14 describe missing
 * or bad license content, and -20 and -21 are I/O and internal failures.
 */
package fi.solnotec.licensing;

public enum LicenseStatus {
    ACCESS_GRANTED_VALID_LICENSE(0),
    ACCESS_DENIED_VALID_SIGNATURE(-1),
    ACCESS_DENIED_VALID_MESSAGE(-2),
    ACCESS_DENIED_NOT_VERIFIED(-3),
    ACCESS_DENIED_INVALID_LICENSE(-4),
    ACCESS_DENIED_LICENSE_NOT_FOUND(-5),
    INVALID_MESSAGE_NOT_FOUND(-11),
    INVALID_SIGNATURE_NOT_FOUND(-12),
    INVALID_SIGNATURE(-13),
    INVALID_SIGNATURE_MISMATCH(-14),
    ERROR_IO(-20),
    ERROR_INTERNAL(-21);

    /**
     * Each constant has a distinct code, so a code maps back to at most one constant.
     */
    public int code;
    LicenseStatus(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order and returns the constant whose code matches, or null for an unlisted
     * int. For example, -13 gives INVALID_SIGNATURE but -6 gives null, so callers must check for
     * null.
     */
    public static LicenseStatus fromValue(int value) {
        for(LicenseStatus v : LicenseStatus.values()) {
            if(v.code == value) {
                return v;
            }
        }
        return null;
    }

    public String getMessage() {
        // Used only to name the expected file extension in the not-found message.
        String common_licenseFilename = ".lic";

        switch(this) {
            case ACCESS_GRANTED_VALID_LICENSE:
                return "License valid";
            // These two statuses mark a passed check stage, so their messages describe what passed
            // rather than a denial.
            case ACCESS_DENIED_VALID_SIGNATURE:
                return "License signature valid";
            case ACCESS_DENIED_VALID_MESSAGE:
                return "Licence valid for the given application";
            case ACCESS_DENIED_NOT_VERIFIED:
                return "License not evaluated.";
            case ACCESS_DENIED_INVALID_LICENSE:
                return "License invalid for the given application.";
            case ACCESS_DENIED_LICENSE_NOT_FOUND:
                return "License key file could not be found. Ensure that the assets directory contains at least one "
                        + common_licenseFilename + " file with valid license";
            case INVALID_MESSAGE_NOT_FOUND:
                return "License key file did not contain a list of valid package names. Please do not modify the license file.";
            case INVALID_SIGNATURE_NOT_FOUND:
                return "License key file did not contain a signature. Please do not modify the license file.";
            case INVALID_SIGNATURE:
                return "License key file signature was invalid. Please do not modify the license file.";
            case INVALID_SIGNATURE_MISMATCH:
                return "Invalid license. Please do not modify the license file.";
            case ERROR_IO:
                return "IO error occurred while verifying the license.";
            case ERROR_INTERNAL:
                return "Internal error occurred while verifying the license.";
            default:
                break;
        }
        return "Unknown license status";
    }
}
