/*
 * Stand-in for the device camera and the on-device text recognizer behind OcrCaptureActivity
 * (a camera preview whose frames a recognizer reads for text). Neither a camera nor the
 * recognizer service can be had here: this stand-in sees nothing by itself. The text that the
 * camera would have read is handed to it with setRecognizedText (only a test calls it); start()
 * then reports that text once, on the main thread.
 */
package com.fenlerel.msdict.ocr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CameraTextRecognizer {

    public interface Listener {
        void onTextRecognized(String text);
    }

    private static String recognizedText = null;

    private final Listener listener;
    private boolean started = false;

    public static void setRecognizedText(String text) {
        recognizedText = text;
    }

    public CameraTextRecognizer(Context context, Listener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        final String text = recognizedText;
        if (text != null) {
            recognizedText = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        listener.onTextRecognized(text);
                    }
                }
            });
        }
    }

    public void stop() {
        started = false;
    }
}
