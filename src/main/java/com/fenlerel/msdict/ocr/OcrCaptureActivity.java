/*
 * Shows a centered hint while the camera recognizer runs, starting it on resume and stopping it on
 * pause. The recognized text, trimmed, becomes a search query sent to MainActivity, and this
 * screen then closes.
 */
package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

/**
 * Search by camera: the camera's recognized text is searched in MainActivity (ACTION_SEARCH with
 * SearchManager.QUERY), and this screen closes.
 */
public class OcrCaptureActivity extends Activity implements CameraTextRecognizer.Listener {

    private CameraTextRecognizer recognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setGravity(Gravity.CENTER);
        hint.setText(R.string.ocr_hint);
        setContentView(hint);
        recognizer = new CameraTextRecognizer(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The recognizer runs only between resume and pause, so the camera is let go whenever this
        // screen leaves the foreground.
        recognizer.start();
    }

    @Override
    protected void onPause() {
        recognizer.stop();
        super.onPause();
    }

    @Override
    public void onTextRecognized(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, text.trim());
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on the stack receives the search
        // instead of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
