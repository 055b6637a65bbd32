/*
 * Builds a vertical layout of a status TextView and three buttons, then starts the SDK with
 * MEDIA_KEY, with the item store and push turned on. The activity implements the SDK's listener
 * interfaces, and each callback appends one line to the status view through show. Once onStarted
 * reports success, it reads the inquiry key, writes and reads a data store value, and adds coins,
 * showing each result. onDestroy ends the SDK, so it depends on the appC that onCreate created.
 */
package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravivan.sdk.AppC;

/**
 * A host app's screen: starts the SDK with the stub server's media, shows what the SDK reports,
 * and opens the item store and the two recover forms.
 */
public class MainActivity extends Activity implements AppC.OnStartedListener, AppC.OnItemStoreViewListener,
		AppC.OnRecoverViewListener, AppC.OnRecoverListener {

	/** The media of stubs/media.json. */
	private static final String MEDIA_KEY = "stub-media-key";

	private AppC appC;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		layout.addView(status);
		addButton(layout, "Item store", v -> AppC.ItemStore_2.openItemStore());
		addButton(layout, "Recovery code", v -> AppC.Recover.openGenerate());
		addButton(layout, "Restore", v -> AppC.Recover.openRestore());
		setContentView(layout);

		// RunExample polls this view for the "started:" line that onStarted appends.
		show("starting");
		// Every setting is chained before start(). The PUSH entry passes this activity class and a
		// system icon.
		appC = new AppC(this)
				.setMediaKey(MEDIA_KEY)
				.on(AppC.API.ITEM_STORE)
				.on(AppC.API.PUSH, MainActivity.class, android.R.drawable.sym_def_app_icon)
				.start();
	}

	private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
	}

	private void show(String line) {
		status.append(line + "\n");
	}

	@Override
	protected void onDestroy() {
		// Ends the SDK that onCreate started, before the activity itself is torn down.
		appC.finish();
		super.onDestroy();
	}

	public void onStarted(boolean isStarted) {
		show("started: " + isStarted);
		// The stores are touched only after a successful start.
		if (isStarted) {
			show("inquiry key: " + AppC.getInquiryKey());
			AppC.DataStore_2.put("greeting", "hello");
			show("data greeting: " + AppC.DataStore_2.get("greeting"));
			AppC.ItemStore_2.addItemCount("coin", 10);
			show("item coin: " + AppC.ItemStore_2.getItemCount("coin"));
		}
	}

	public void onClosedView() {
		show("item store closed");
	}

	public void onClosedGenerateView() {
		show("recovery code form closed");
	}

	public void onClosedRestoreView() {
		show("restore form closed");
	}

	public void onRestored(boolean isSuccess) {
		show("restored: " + isSuccess);
	}

	public void onReset(boolean isSuccess) {
		show("reset: " + isSuccess);
	}
}
