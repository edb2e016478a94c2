/*
 * Wraps the native ConvertToMp3 call from the "shine" library, which is loaded once when the class
 * is initialized. WavTOMp3 blocks on that native call. getprogress takes a percentage string,
 * stores it in a static field shared by all instances and forwards it to this instance's listener.
 */
package com.multiplatform.jniconverter;

public class ConvertMusic {

    static int progress_interface = 0;


    static {
        System.loadLibrary("shine");
    }


    public native int ConvertToMp3(String file, String dist, int sample_rate);

    /**
     * Resets the shared progress to 0 first. A native return of 0 means failure, and any other
     * value counts as success.
     */
    public boolean WavTOMp3(String input, String output, int sample_rate) {
        progress_interface = 0;
        int temp = 0;
        boolean is_file_created = true;
        temp = ConvertToMp3(input, output, sample_rate);

        if (temp == 0)
            is_file_created = false;

        return is_file_created;
    }

    /**
     * Non-numeric input is ignored, leaving progress and the listener untouched; the string is
     * always returned as given.
     */
    public String getprogress(String time_percentage) {
        try {
            progress_interface = Integer.valueOf(time_percentage.trim());

            if (mOnProgressListener != null) {
                mOnProgressListener.callback(progress_interface);
            }

        } catch (Exception e) {
        }

        return time_percentage;
    }

    public interface ProgressListener {
        void callback(int progress);
    }

    public void setOnProgressListener(ProgressListener listener) {
        mOnProgressListener = listener;
    }

    private ProgressListener mOnProgressListener;


}
