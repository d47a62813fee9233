package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlerel.msdict.utils.NetworkUtils;

/**
 * Shows the user guide (assets/userguide/userguide.html). The guide links to online pages, so it
 * needs a network connection; without one the network dialog shows and the screen closes.
 */
public class UserGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_user_guide);

		if (!NetworkUtils.isConnected(this)) {
			NetworkDialog.show(this, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			return;
		}

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl("file:///android_asset/userguide/userguide.html");
	}
}
