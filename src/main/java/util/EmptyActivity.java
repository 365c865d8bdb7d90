/*
 * Launch activity that starts Game once permissions allow it. A launch onto an existing task
 * finishes at once. Otherwise it adds a home shortcut and, below Android 6.0, starts Game right
 * away. On 6.0 and up, onResume either opens PermissionsActivity for a result or starts Game.
 * onActivityResult ends without Game only when that request returns PERMISSIONS_DENIED.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.valdevex.nk.Game;

import org.cocos2dx.core.Cocos2dxActivityWrapper;
import org.cocos2dx.core.R;

public class EmptyActivity extends Activity {
	private static final String TAG = EmptyActivity.class.getSimpleName();

    private static final int REQUEST_CODE = 0; // 请求码

	private PermissionsChecker mPermissionsChecker; // 权限检测器

	static final String[] PERMISSIONS = new String[] {
			Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isTaskRoot is false when this activity lands on top of a task that already exists;
		// finishing then leaves that task as it was.
		if (!isTaskRoot()) {
			finish();
		}else{
			Cocos2dxActivityWrapper.addShortcutIfNeeded(this, R.string.app_name, com.valdevex.nk.R.drawable.icon);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				startGameActivity();
				finish();
			}else{
				mPermissionsChecker = new PermissionsChecker(this);
			}
		}
	}

	private void startGameActivity() {
		Intent intent = new Intent();
		intent.setClass(this, Game.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
			finish();
		} else {
			startGameActivity();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The checker is set only on the 6.0+ path. Every other onCreate branch calls finish(),
		// and Android does not resume an activity that finished in onCreate.
		if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
			PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
		} else {
			startGameActivity();
			finish();
		}
	}
}
