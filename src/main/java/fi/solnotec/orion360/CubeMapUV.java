/*
 * Holds tables of cube-map texture coordinates and passes one of them, or an adjusted copy, to
 * native code. getUVs picks a table by mapping type and copies it, and setupUVs sends that copy
 * through nativeSetupUVCubemap. For tuning, updateCubemapWallIndex turns a vertex-side index into
 * two array positions. updateUVValue writes a value at those positions in the static offset array
 * and resends mCubemapUVs2_SD plus all offsets, and exportUVValues logs the same sums. The offsets
 * persist between calls, so earlier adjustments stay in effect until the same positions are
 * overwritten.
 */
package fi.solnotec.orion360;

import fi.solnotec.log.Logger;

public class CubeMapUV {
    private static final String TAG = "CubeMapUV";

    /**
     * Table for mapping type 0: 48 floats read as 24 (u, v) pairs, four pairs per quad, so six
     * quads. Every corner sits exactly on a multiple of one third in u and one half in v. Each
     * other table keeps this layout, and every caller indexes 0 to 47 on that basis.
     */
    protected static float[] mCubemapUVs = {
            0.00000000f, 0.50000000f,
            0.33333300f, 0.50000000f,
            0.33333300f, 0.00000000f,
            0.00000000f, 0.00000000f,
            0.66666700f, 1.00000000f,
            0.66666700f, 0.50000000f,
            0.33333300f, 0.50000000f,
            0.33333300f, 1.00000000f,
            0.33333300f, 0.00000000f,
            0.33333300f, 0.50000000f,
            0.66666700f, 0.50000000f,
            0.66666700f, 0.00000000f,
            0.00000000f, 1.00000000f,
            0.33333300f, 1.00000000f,
            0.33333300f, 0.50000000f,
            0.00000000f, 0.50000000f,
            1.00000000f, 0.50000000f,
            1.00000000f, 0.00000000f,
            0.66666700f, 0.00000000f,
            0.66666700f, 0.50000000f,
            0.66666700f, 1.00000000f,
            1.00000000f, 1.00000000f,
            1.00000000f, 0.50000000f,
            0.66666700f, 0.50000000f
    };

    // HD SKYBOX
    protected static float[] mCubemapUVs1_HD = {
            0.0014999999f, 0.4975f,
            0.33133298f, 0.4975f,
            0.33133298f, 0.0015000001f,
            0.0014999999f, 0.0015000001f,
            0.66516703f, 0.9985f,
            0.66516703f, 0.5025f,
            0.335333f, 0.5025f,
            0.335333f, 0.9985f,
            0.334833f, 0.0025f,
            0.334833f, 0.49700004f,
            0.66516703f, 0.49700004f,
            0.66516703f, 0.0025f,
            0.0009999999f, 0.99799997f,
            0.331833f, 0.99799997f,
            0.331833f, 0.5025f,
            0.0009999999f, 0.5025f,
            0.998f, 0.498f,
            0.998f, 0.0029999996f,
            0.66816694f, 0.0029999996f,
            0.66816694f, 0.498f,
            0.668167f, 0.99749994f,
            0.99850005f, 0.99749994f,
            0.99850005f, 0.503f,
            0.668167f, 0.503f
    };

    /**
     * Mapping type 2: the same six-quad layout, with corners pulled slightly in from the grid
     * lines. The first two quads differ in order and values from the type 1 table.
     */
    protected static float[] mCubemapUVs2_HD = {
            0.335333f, 0.99799997f,
            0.66516703f, 0.99799997f,
            0.66516703f, 0.5025f,
            0.335333f, 0.5025f,

            0.33183298f, 0.496f,
            0.33183298f, 0.0015000001f,
            0.0014999999f, 0.0015000001f,
            0.0014999999f, 0.496f,

            0.334833f, 0.0025f,
            0.334833f, 0.49700004f,
            0.66516703f, 0.49700004f,
            0.66516703f, 0.0025f,

            0.0009999999f, 0.99799997f,
            0.331833f, 0.99799997f,
            0.331833f, 0.5025f,
            0.0009999999f, 0.5025f,

            0.998f, 0.498f,
            0.998f, 0.0029999996f,
            0.66816694f, 0.0029999996f,
            0.66816694f, 0.498f,

            0.668667f, 0.99749994f,
            0.99850005f, 0.99749994f,
            0.99850005f, 0.503f,
            0.668667f, 0.503f
    };

    /**
     * Mapping type 3: matches type 2 in corner order, with slightly different values in the first
     * two quads.
     */
    protected static float[] mCubemapUVs3_HD = {
            0.335333f, 0.9985f,
            0.66516703f, 0.9985f,
            0.66516703f, 0.5025f,
            0.335333f, 0.5025f,

            0.33133298f, 0.4975f,
            0.33133298f, 0.0015000001f,
            0.0014999999f, 0.0015000001f,
            0.0014999999f, 0.4975f,

            0.334833f, 0.0025f,
            0.334833f, 0.49700004f,
            0.66516703f, 0.49700004f,
            0.66516703f, 0.0025f,

            0.0009999999f, 0.99799997f,
            0.331833f, 0.99799997f,
            0.331833f, 0.5025f,
            0.0009999999f, 0.5025f,

            0.998f, 0.498f,
            0.998f, 0.0029999996f,
            0.66816694f, 0.0029999996f,
            0.66816694f, 0.498f,

            0.668167f, 0.99749994f,
            0.99850005f, 0.99749994f,
            0.99850005f, 0.503f,
            0.668167f, 0.503f
    };

    // SD SKYBOX
    protected static float[] mCubemapUVs1_SD = {
            0.0009999999f, 0.496f,
            0.330333f, 0.496f,
            0.330333f, 0.006f,
            0.0009999999f, 0.006f,
            0.66516703f, 0.99549997f,
            0.66516703f, 0.5055f,
            0.336833f, 0.5055f,
            0.336833f, 0.99549997f,
            0.33383298f, 0.005f,
            0.33383298f, 0.49150005f,
            0.664167f, 0.49150005f,
            0.664167f, 0.005f,
            0.002f, 0.99499995f,
            0.329833f, 0.99499995f,
            0.329833f, 0.50699997f,
            0.002f, 0.50699997f,
            0.99850005f, 0.49449998f,
            0.99850005f, 0.0064999997f,
            0.67116696f, 0.0064999997f,
            0.67116696f, 0.49449998f,
            0.668167f, 0.99549997f,
            0.99750006f, 0.99549997f,
            0.99750006f, 0.5055f,
            0.668167f, 0.5055f
    };

    /**
     * Mapping type 5, and also the base that updateUVValue and exportUVValues add offsets to,
     * whatever type setupUVs last used.
     */
    protected static float[] mCubemapUVs2_SD = {
            0.336833f, 0.9935f,
            0.66516703f, 0.9935f,
            0.66516703f, 0.5055f,
            0.336833f, 0.5055f,

            0.329833f, 0.4955f,
            0.329833f, 0.006f,
            0.0009999999f, 0.006f,
            0.0009999999f, 0.4955f,

            0.33933297f, 0.005f,
            0.33933297f, 0.49150005f,
            0.664167f, 0.49150005f,
            0.664167f, 0.005f,

            0.002f, 0.9919999f,
            0.329833f, 0.9919999f,
            0.329833f, 0.50699997f,
            0.002f, 0.50699997f,

            0.99850005f, 0.49449998f,
            0.99850005f, 0.0064999997f,
            0.67116696f, 0.0064999997f,
            0.67116696f, 0.49449998f,

            0.67016697f, 0.99499995f,
            0.99750006f, 0.99499995f,
            0.99750006f, 0.505f,
            0.67016697f, 0.505f
    };

    /**
     * Mapping type 6: the type 5 corner order, with values close to the type 4 table.
     */
    protected static float[] mCubemapUVs3_SD = {
            0.336833f, 0.99549997f,
            0.66516703f, 0.99549997f,
            0.66516703f, 0.5055f,
            0.336833f, 0.5055f,

            0.330333f, 0.496f,
            0.330333f, 0.006f,
            0.0009999999f, 0.006f,
            0.0009999999f, 0.496f,

            0.33383298f, 0.005f,
            0.33383298f, 0.49150005f,
            0.664167f, 0.49150005f,
            0.664167f, 0.005f,

            0.002f, 0.99499995f,
            0.329833f, 0.99499995f,
            0.329833f, 0.50699997f,
            0.002f, 0.50699997f,

            0.99850005f, 0.49449998f,
            0.99850005f, 0.0064999997f,
            0.67116696f, 0.0064999997f,
            0.67116696f, 0.49449998f,

            0.668167f, 0.99549997f,
            0.99750006f, 0.99549997f,
            0.99750006f, 0.5055f,
            0.668167f, 0.5055f
    };

    /**
     * Receives a full 48-float coordinate array built by setupUVs or updateUVValue.
     */
    private static native void nativeSetupUVCubemap(float[] uvs);

    /**
     * Per-position deltas added to mCubemapUVs2_SD. The array is static and shared by
     * updateUVValue and exportUVValues. Its positions line up one-to-one with the table floats,
     * and it starts at all zeros.
     */
    protected static float[] mCubemapUVOffsets = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Sends the table for mappingType to native code. For a type outside 0 to 6, getUVs returns
     * null, and that null is passed on unchanged.
     */
    public static void setupUVs(int mappingType) {
        float arr[] = getUVs(mappingType);

        nativeSetupUVCubemap(arr);
    }

    /**
     * Returns a fresh 48-float copy of the table chosen by mappingType. Callers can change the
     * copy without touching the shared static tables. A mapping type with no case leaves the
     * result null.
     */
    public static float[] getUVs(int mappingType) {
        Logger.logD(TAG, "Mapping type: " + mappingType);
        float[] outUVCoordinate = null;
        switch (mappingType) {
            case 0:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs[i];
                }
                break;
            case 1:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs1_HD[i];
                }
                break;
            case 2:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs2_HD[i];
                }
                break;
            case 3:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs3_HD[i];
                }
                break;
            case 4:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs1_SD[i];
                }
                break;
            case 5:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs2_SD[i];
                }
                break;
            case 6:
                outUVCoordinate = new float[48];
                for (int i = 0; i < 48; i++) {
                    outUVCoordinate[i] = mCubemapUVs3_SD[i];
                }
                break;
        }
        return outUVCoordinate;
    }

    // Maps a vertex index to the pair of UV array indices that are adjusted together.
    public static int[] updateCubemapWallIndex(int vindex) {

        int[] outWallIndexes = null;

        switch (vindex) {
            // Case 0 sets only index 1, because a new int array already holds 0 at index 0, giving
            // {0, 6}.
            case 0:
                outWallIndexes = new int[2];
                outWallIndexes[1] = 6;
                break;
            case 1:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 1;
                outWallIndexes[1] = 3;
                break;
            case 2:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 2;
                outWallIndexes[1] = 4;
                break;
            case 3:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 5;
                outWallIndexes[1] = 7;
                break;
            case 4:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 12;
                outWallIndexes[1] = 14;
                break;
            case 5:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 9;
                outWallIndexes[1] = 15;
                break;
            case 6:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 8;
                outWallIndexes[1] = 10;
                break;
            case 7:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 11;
                outWallIndexes[1] = 13;
                break;
            case 8:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 16;
                outWallIndexes[1] = 18;
                break;
            case 9:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 19;
                outWallIndexes[1] = 21;
                break;
            case 10:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 20;
                outWallIndexes[1] = 22;
                break;
            case 11:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 17;
                outWallIndexes[1] = 23;
                break;
            case 12:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 24;
                outWallIndexes[1] = 30;
                break;
            case 13:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 25;
                outWallIndexes[1] = 27;
                break;
            case 14:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 26;
                outWallIndexes[1] = 28;
                break;
            case 15:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 29;
                outWallIndexes[1] = 31;
                break;
            case 16:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 36;
                outWallIndexes[1] = 38;
                break;
            case 17:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 33;
                outWallIndexes[1] = 39;
                break;
            case 18:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 32;
                outWallIndexes[1] = 34;
                break;
            case 19:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 35;
                outWallIndexes[1] = 37;
                break;
            case 20:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 40;
                outWallIndexes[1] = 46;
                break;
            case 21:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 41;
                outWallIndexes[1] = 43;
                break;
            case 22:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 42;
                outWallIndexes[1] = 44;
                break;
            case 23:
                outWallIndexes = new int[2];
                outWallIndexes[0] = 45;
                outWallIndexes[1] = 47;
                break;
        }

        return outWallIndexes;
    }


    /**
     * Sets both offset positions to mvalue rather than adding it, so calling again with the same
     * indices replaces the earlier adjustment. Positions outside 0 to 47 throw
     * ArrayIndexOutOfBoundsException before anything is sent. The result is mCubemapUVs2_SD plus
     * every stored offset, so adjustments made at other positions are included too.
     */
    public static void updateUVValue(float mvalue, int uvindex1, int uvindex2) {

        mCubemapUVOffsets[uvindex1] = mvalue;
        mCubemapUVOffsets[uvindex2] = mvalue;
        float[] outUVCoordinate = new float[48];
        // Builds a new array so the base table itself is never changed by offsets.
        for (int i = 0; i < 48; i++) {
            outUVCoordinate[i] = mCubemapUVs2_SD[i] + mCubemapUVOffsets[i];
        }
        nativeSetupUVCubemap(outUVCoordinate);

    }

    /**
     * Logs the currently adjusted coordinates, computed the same way as in updateUVValue. Each
     * pair is written as a line of two float literals with f suffixes, inside braces, in the same
     * form as the tables above.
     */
    public static void exportUVValues() {
        Logger.logD(TAG, "UVs:");
        StringBuilder outBuilder = new StringBuilder();
        float u, v;
        outBuilder.append("{\n");
        // Steps by two so that each pass handles one (u, v) corner.
        for (int i = 0; i < 48; i += 2) {
            u = mCubemapUVs2_SD[i] + mCubemapUVOffsets[i];
            v = mCubemapUVs2_SD[i + 1] + mCubemapUVOffsets[i + 1];
            outBuilder.append("\t").append(u).append("f, ").append(v).append("f,\n");
        }
        outBuilder.append("}\n");
        Logger.logD(TAG, outBuilder.toString());
    }
}
