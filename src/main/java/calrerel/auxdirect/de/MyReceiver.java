/*
 * Handles broadcasts that carry a KeyEvent extra and reads its key code and action. A null intent
 * or a missing key event ends the call at once.
 */
package calrerel.auxdirect.de;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MyReceiver extends BroadcastReceiver {

	static String TAG = "AuxDirectPro";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		if (event == null) {
			return;
		}

		int keyCode = event.getKeyCode();
		int keyAction = event.getAction();

	}

}
