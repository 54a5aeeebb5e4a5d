package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The member's location for the screens: the location permission (asked for, with the screen's
 * rationale), the device's location services, and the last location, kept once fetched.
 */
public class LocationHandler {

    /** The request code of the location permission request. */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 4637;
    /** How long a fresh location is waited for when the device knows none. */
    public static final long LOCATION_TIMEOUT_MILLIS = 30_000;

    private final MainActivity activity;
    private Location lastFetchedLocation;

    public LocationHandler(MainActivity activity) {
        this.activity = activity;
    }

    /** Whether the app may read the location (precise or approximate). */
    public static boolean locationPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the device's location services are on. */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    /** The location the last getLastLocation found, or null. */
    public Location getLastFetchedLocation() {
        return lastFetchedLocation;
    }

    /**
     * Makes sure the location can be read: asks for the permission when it is missing (first
     * explaining why with the controller's locationAlertMessage when the system says so) and
     * offers the location settings when the services are off. Ends in the controller's
     * onLocationPermissionGranted, or in onFail (and onLocationPermissionDenied when the
     * permission is refused).
     */
    public void performLocationChecks(Function0<Unit> onFail, BaseViewController controller) {
        if (!locationPermissionGranted(activity)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Field allow = alertButton("location_allow", "Allow", () -> requestPermission(onFail, controller));
                showAlert(controller, allow, () -> denied(onFail, controller));
            } else {
                requestPermission(onFail, controller);
            }
            return;
        }
        if (!locationServicesEnabled(activity)) {
            Field settings = alertButton("location_settings", "Settings", () -> {
                activity.skipAuthPrompt = true;
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                onFail.invoke();
            });
            showAlert(controller, settings, onFail::invoke);
            return;
        }
        controller.onLocationPermissionGranted();
    }

    /**
     * Fetches the location: the device's last known one, else the first fix of an enabled
     * provider. It is kept as the last fetched location, given to the controller's
     * onLocationReceived and then onSuccess is run. onStart runs first; onFail runs without the
     * permission, without an enabled provider, or when no fix comes in time.
     */
    public void getLastLocation(BaseViewController controller, Function0<Unit> onFail, Function0<Unit> onStart,
            Function0<Unit> onSuccess) {
        onStart.invoke();
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !locationPermissionGranted(activity)) {
            onFail.invoke();
            return;
        }
        List<String> providers;
        Location best = null;
        try {
            providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Logger.TDLogE(this, e.getMessage());
            onFail.invoke();
            return;
        }
        if (best != null) {
            received(best, controller, onSuccess);
            return;
        }
        if (providers.isEmpty()) {
            onFail.invoke();
            return;
        }
        requestFix(manager, providers, controller, onFail, onSuccess);
    }

    /** Listens to the providers until the first fix, or gives up after the timeout. */
    private void requestFix(LocationManager manager, List<String> providers, BaseViewController controller,
            Function0<Unit> onFail, Function0<Unit> onSuccess) {
        boolean[] done = {false};
        Runnable[] timeout = new Runnable[1];
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                manager.removeUpdates(this);
                activity.handler.removeCallbacks(timeout[0]);
                received(location, controller, onSuccess);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        timeout[0] = () -> {
            if (done[0]) {
                return;
            }
            done[0] = true;
            manager.removeUpdates(listener);
            Logger.TDLogI(this, "No location fix in time");
            onFail.invoke();
        };
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.TDLogE(this, e.getMessage());
            manager.removeUpdates(listener);
            done[0] = true;
            onFail.invoke();
            return;
        }
        activity.handler.postDelayed(timeout[0], LOCATION_TIMEOUT_MILLIS);
    }

    private void received(Location location, BaseViewController controller, Function0<Unit> onSuccess) {
        lastFetchedLocation = location;
        controller.onLocationReceived(location);
        if (onSuccess != null) {
            onSuccess.invoke();
        }
    }

    /** Asks for the precise location; a grant goes on with the checks. */
    private void requestPermission(Function0<Unit> onFail, BaseViewController controller) {
        activity.setOnRequestPermissionResultCallback((requestCode, permissions, grantResults) -> {
            if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
                return;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performLocationChecks(onFail, controller);
            } else {
                denied(onFail, controller);
            }
        });
        activity.permissionFlag = true;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    private void denied(Function0<Unit> onFail, BaseViewController controller) {
        onFail.invoke();
        controller.onLocationPermissionDenied();
    }

    /** An alert button that closes the alert and runs the action. */
    private Field alertButton(String name, String title, Runnable action) {
        Field button = new Field();
        button.name = name;
        button.title = ApiInstance.activityHelper.getLocalizedString(title);
        button.clickActionListener = clicked -> {
            activity.dismissAlertView(true);
            action.run();
        };
        return button;
    }

    /** The location alert: the controller's rationale, the button and Cancel. */
    private void showAlert(BaseViewController controller, Field button, Runnable onCancel) {
        ArrayList<Field> actions = new ArrayList<>();
        actions.add(button);
        activity.showAlertView(null, ApiInstance.activityHelper.getLocalizedString("Location"),
                controller.locationAlertMessage(), ApiInstance.activityHelper.getLocalizedString("Cancel"),
                actions, false, onCancel);
    }
}
