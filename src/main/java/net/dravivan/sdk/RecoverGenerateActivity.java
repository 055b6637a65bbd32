package net.dravivan.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The recover form that generates a recovery code: the form's page with the token in a WebView.
 * appcsdk://close and the back key close it.
 */
public class RecoverGenerateActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("appcsdk://close")) {
					close();
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(formUrl() + "?token=" + Preference.getToken(getApplicationContext()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			// Returning true consumes the back key, so close() is the only way out and AppC is
			// told.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	String formUrl() {
		return Const.WEB_RECOVER_GENERATE;
	}

	void close() {
		AppC.closedRecoverGenerate();
		finish();
	}
}
