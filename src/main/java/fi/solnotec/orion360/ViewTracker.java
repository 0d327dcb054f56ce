/*
 * Receives device orientation updates, keeps every sixth one paired with the media player's
 * position, and writes the kept samples to a text file in batches of 64. initialize, which the
 * constructor calls, resets the counters and opens the output file, closing any earlier writer;
 * finalize closes it. Each sample is written as a timestamp, a tab and the quaternion text, one
 * per line. getIndex maps an orientation to a cell of a 180 by 360 latitude and longitude grid.
 */
package fi.solnotec.orion360;

import android.content.Context;
import android.os.Environment;
import android.widget.MediaController;

import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec3F;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ViewTracker is used to keep track of what the user is viewing inside the VR360 player.
 * The class records device orientation samples together with the video playback position
 * and writes them to a view trace file.
 */
public class ViewTracker implements SensorFusion.Listener {

    protected static final String TAG = ViewTracker.class.getSimpleName();
    protected List<OrientationSample> mOrientationData;
    protected BufferedWriter mBufferedWriter;
    protected Context mContext;
    protected MediaController.MediaPlayerControl mPlayer;
    /**
     * All start at -1 and get their real values in initialize.
     */
    protected int mIndexRowCount           = -1;
    protected int mIndexColCount           = -1;
    protected int mClockDivider            = -1;
    protected int mClockCounter            = -1;
    protected int mMaxSamplesUntilFileCommit = -1;
    protected int mSamplesAfterFileCommit = -1;


    public ViewTracker(Context context) {
        Logger.logF();
        mContext = context;

        String root = Environment.getExternalStorageDirectory().getPath();
        String parent = Environment.DIRECTORY_MOVIES;
        String sep = File.separator;
        String app = "FinCloud";
        // Builds a folder under the Movies directory of external storage; initialize creates it if
        // needed.
        String path = root + sep + parent + sep + app;

        String videoName = "myvideoname";
        initialize(path, videoName);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl p) {
        Logger.logF();
        // Without a player, samples are recorded with time 0.
        mPlayer = p;
    }

    @Override
    public void onDeviceOrientationChanged(QuatF q) {
        // The counter goes from 1 to 6 before a sample is kept, so the 6th, 12th, 18th and later
        // calls record.
        mClockCounter++;

        // Check clock divider
        if (mClockCounter < mClockDivider) {
            return;
        }
        // Remove divider offset
        mClockCounter = 0;

        // Record the video time
        int time = 0;
        // Player position in milliseconds.
        if (mPlayer != null) time = mPlayer.getCurrentPosition();

        // Commit new orientation data
        OrientationSample sample = new OrientationSample(time, new QuatF(q));
        mOrientationData.add(sample);

        // Check file commit
        mSamplesAfterFileCommit++;
        // Samples stay in the list after writing; a batch is the last mSamplesAfterFileCommit
        // entries.
        if (mSamplesAfterFileCommit < mMaxSamplesUntilFileCommit) {
            return;
        }

        // Commit view tracker data to storage via output buffer.
        if (mBufferedWriter == null) {
            // Without a writer the counter is not reset, so it stays at 64 or more and each later
            // sample returns here.
            return;
        }
        synchronized(mOrientationData) {
            // With 64 pending and 200 stored, indices 136 to 199 are written.
            int commitbegin = mOrientationData.size() - mSamplesAfterFileCommit;
            int commitend   = mOrientationData.size() - 1;
            for (int i = commitbegin; i <= commitend; i++) {
                try {
                    String text = mOrientationData.get(i).toString();
                    mBufferedWriter.write(text);
                }
                catch (IOException ioe) {
                    Logger.logE(TAG, "Failed to write view trace samples!", ioe);
                    // A write error skips the rest of the batch, yet the counter below is still
                    // reset, so those samples are not retried.
                    break;
                }
            }
            // Remove commit interval.
            mSamplesAfterFileCommit = 0;
        }
    }

    @Override
    public void onDeviceDisplayRotationChanged(int degrees) {
        // Display rotation changes are only logged.
        Logger.logF();
    }

    public void initialize(String path, String name) {
        Logger.logF();

        // Initialize sampling state
        mIndexRowCount = 180;
        mIndexColCount = 360;
        mClockDivider = 6;
        mClockCounter = 0;
        mMaxSamplesUntilFileCommit = 64;
        mSamplesAfterFileCommit = 0;
        // Any samples from an earlier session are dropped.
        mOrientationData = new ArrayList<OrientationSample>();

        String fname = path + File.separator + name + "_viewtrace" + ".txt";
        File outfile = new File(fname);

        // Close and nullify previous buffered writer.
        if (mBufferedWriter != null) {
            try {
                mBufferedWriter.close();
            }
            catch (IOException ioe) {
                Logger.logE(TAG, "Failed to close view trace file!", ioe);
            }
            mBufferedWriter = null;
        }

        // Open new buffered write, in a folder that may not exist yet
        outfile.getParentFile().mkdirs();
        try {
            // FileWriter truncates an existing trace file; written text stays buffered until the
            // buffer fills or close runs.
            mBufferedWriter = new BufferedWriter(new FileWriter(outfile));
        }
        catch (IOException ioe) {
            Logger.logE(TAG, "Failed to open view trace file!", ioe);
        }
    }

    public void finalize() {
        Logger.logF();

        if (mBufferedWriter != null) {
            try {
                mBufferedWriter.close();
            }
            catch (IOException ioe) {
                Logger.logE(TAG, "Failed to close view trace file!", ioe);
            }
            mBufferedWriter = null;
        }
    }

    // Calculates index value for scene coordinates, based
    // on orientation vector.
    protected int getIndex(QuatF q) {

        // Rotates the back axis by the conjugate of the orientation; the code treats its yaw and
        // pitch as radians.
        Vec3F v = Vec3F.AXIS_BACK.rotate(q.conjugate());
        float longitude = v.getYaw();
        float latitude = v.getPitch();

        // Shifts longitude from negative values into 0 to 2π and latitude from -π/2..π/2 to 0..π.
        // For example, longitude π and latitude 0 give column 180 and row 90, so the index is
        // 90*360+180 = 32580.
        if (longitude < 0) longitude += Math.PI*2;
        latitude += Math.PI/2;

        int colPosition = (int)(longitude / (2*Math.PI) * mIndexColCount);
        int rowPosition = (int)(latitude  / (Math.PI)   * mIndexRowCount);

        int index = rowPosition*mIndexColCount + colPosition;
        Logger.logD(TAG, "Index: " + index);
        return index;
    }


    // Orientation sample data container
    private class OrientationSample {
        public int timestamp; // Milliseconds
        public QuatF orientation;
        public OrientationSample(int timestamp, QuatF orientation) {
            this.timestamp = timestamp;
            this.orientation = orientation;
        }
        public String toString() {
            return new String(timestamp + "\t" + orientation.toString() + "\n");
        }
    }// end of nested class
}
