/*
 * A caller starts this screen through startActivityForResult with permission names in an extra,
 * and onCreate asks the system for them at once. The system's answer arrives in
 * onRequestPermissionsResult, which turns it into this activity's result and finishes. The
 * caller's request code is its own; the request to the system uses PERMISSION_REQUEST_CODE.
 */
package util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the system for the permissions it is given, and finishes with PERMISSIONS_GRANTED when
 * all are granted, else PERMISSIONS_DENIED.
 */
public class PermissionsActivity extends Activity {
    /**
     * Result codes passed to setResult; callers compare against these, not against the platform's
     * RESULT_OK, which is -1.
     */
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;

    private static final String EXTRA_PERMISSIONS = "util.permission.extra_permission";
    private static final int PERMISSION_REQUEST_CODE = 0;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty answer counts as denied. Otherwise a single entry that is not granted makes it
        // denied, so {GRANTED, DENIED} gives 1.
        int result = grantResults.length > 0 ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = PERMISSIONS_DENIED;
            }
        }
        setResult(result);
        finish();
    }
}
