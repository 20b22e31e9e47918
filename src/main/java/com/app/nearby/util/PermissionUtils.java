package com.app.nearby.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Utility class which provides a functionality ease way to check runtime permission
 */
public final class PermissionUtils {

    /**
     * Id to identify a permission request.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 1;
    /**
     * Request codes must stay distinct so onRequestPermissionsResult can tell results apart.
     */
    public static final int REQUEST_PERMISSION_STORAGE = 2;
    public static final int REQUEST_PERMISSION_CAMERA = 3;


    /**
     * Both coarse and fine are checked together; granting only one still counts as not granted.
     */
    public static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String PERMISSIONS_CAMERA = Manifest.permission.CAMERA;

    private PermissionUtils() {
        // private constructor to prevent instantiation
    }


    /**
     * <p>
     * This method will check if your app has the permissions you list as the
     * parameters of this method.
     * </p>
     *
     * @param context     The context to check for permission against.
     * @param permissions The permissions you need to check to assure you are
     *                    granted.
     * @return Whether or not you have been granted all of the permissions.
     */
    public static boolean checkPermissions(
            final Context context,
            final String... permissions) {

        // An empty permission list counts as granted.
        boolean granted = true;

        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                granted = false;
                break;
            }
        }

        return granted;
    }

    /**
     * <p>
     * This method will check if your app has the permission given as the
     * parameter of this method.
     * </p>
     *
     * @param context    The context to check for permission against.
     * @param permission The permission you need to check to assure you are
     *                   granted.
     * @return True when permission is granted.
     */
    public static boolean checkPermission(
            final Context context,
            final String permission) {

        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * <p>
     * This method will request all of the permissions that you provide it from the
     * list of permissions that you input.
     * </p>
     *
     * @param permissionsId The id that you'd like to use in your callback from the
     *                      {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * @param activity      The activity that is requesting the permission permission.
     * @param permissions   The permissions that you're intending to request from
     *                      the user.
     */
    public static void requestPermissions(
            Activity activity,
            final int permissionsId,
            final String... permissions) {

        ActivityCompat.requestPermissions(activity, permissions,
                permissionsId);
    }

    /**
     * The result only arrives later in the activity's onRequestPermissionsResult with
     * REQUEST_PERMISSION_LOCATION; callers must restart the flow there.
     */
    public static boolean isLocationPermissionGranted(Activity activity) {
        return checkPermissions(activity, PERMISSIONS_LOCATION);
    }

    public static void requestLocationPermission(Activity activity) {
        requestPermissions(activity, REQUEST_PERMISSION_LOCATION, PERMISSIONS_LOCATION);
    }

    public static boolean isCameraPermissionGranted(Activity activity) {
        return checkPermissions(activity, PERMISSIONS_CAMERA);
    }

    public static boolean isStoragePermissionGranted(Activity activity) {
        return checkPermissions(activity, PERMISSIONS_STORAGE);
    }

    public static void requestStoragePermission(Activity activity) {
        requestPermissions(activity, REQUEST_PERMISSION_STORAGE, PERMISSIONS_STORAGE);
    }

    public static void requestCameraPermission(Activity activity) {
        requestPermissions(activity, REQUEST_PERMISSION_CAMERA, PERMISSIONS_CAMERA);
    }


    /**
     * Explains why the permissions of this request code are needed; the positive button asks for
     * them again. Unknown request codes show nothing.
     */
    public static void showDialogExplainPermission(final Activity activity, final int permissionRequest) {
        final String[] permissions;
        String message;
        switch (permissionRequest) {
            case REQUEST_PERMISSION_LOCATION:
                permissions = PERMISSIONS_LOCATION;
                message = "Nearby needs your location to find people near you.";
                break;
            case REQUEST_PERMISSION_STORAGE:
                permissions = PERMISSIONS_STORAGE;
                message = "Nearby needs access to your storage to read and save images.";
                break;
            case REQUEST_PERMISSION_CAMERA:
                permissions = new String[]{PERMISSIONS_CAMERA};
                message = "Nearby needs the camera to take photos.";
                break;
            default:
                return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(activity, permissionRequest, permissions);
                    }
                })
                .setNegativeButton(activity.getString(android.R.string.no), null)
                .show();
    }
}
