/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. A MIDlet is the Android Activity; the Activity's lifecycle drives
 * the MIDlet calls, and the waiting box is a progress dialog on that Activity.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import javax.microedition.rms.RecordStore;

public abstract class MIDlet extends Activity {

	private ProgressDialog waittingBox;

	protected abstract void createApp();

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	public abstract void resumeApp();

	public final void notifyDestroyed() {
		// finish() leads to onDestroy and so to destroyApp(true), which MIDP does not call after
		// notifyDestroyed.
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecordStore.context = getApplicationContext();
		createApp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startApp();
	}

	@Override
	protected void onPause() {
		pauseApp();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		destroyApp(true);
		super.onDestroy();
	}

	// The waiting box may be asked for from any thread; the dialog itself lives on the UI thread.
	public void openWaittingBox(final String message) {
		runOnUiThread(() -> {
			if (waittingBox == null) {
				waittingBox = new ProgressDialog(this);
				waittingBox.setCancelable(false);
			}
			waittingBox.setMessage(message);
			waittingBox.show();
		});
	}

	public void setWaittingBoxMessage(final String message) {
		runOnUiThread(() -> {
			if (waittingBox != null) {
				waittingBox.setMessage(message);
			}
		});
	}

	public void closeWaittingBox() {
		runOnUiThread(() -> {
			if (waittingBox != null) {
				waittingBox.dismiss();
			}
		});
	}
}
