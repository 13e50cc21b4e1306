/** Stand-in for the platform SDK's OasisSdkBaseActivity: base of the SDK screens, with a wait screen. */
package com.lannorio.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public class OasisSdkBaseActivity extends Activity {

	private Dialog waitDialog;

	/** Shows (true) or hides (false) a modal progress dialog. Call on the main thread. */
	public void setWaitScreen(boolean show) {
		if (show) {
			if (waitDialog == null) {
				waitDialog = new Dialog(this);
				waitDialog.setCancelable(false);
				waitDialog.setContentView(new ProgressBar(this));
			}
			if (!isFinishing()) {
				waitDialog.show();
			}
		} else if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
		super.onDestroy();
	}
}
