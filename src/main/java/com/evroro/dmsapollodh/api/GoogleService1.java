/*
 * Tracks location through the platform LocationManager, with this class as its own
 * LocationListener, and writes each reported fix as a row in the RealTimeGPS table. The
 * four-argument constructor must be used, since it sets the context, LocationManager and database
 * that the other methods read. getLocation registers for updates and tries to get an immediate
 * fix, either the current one or the last known one. onLocationChanged then updates the shared
 * fields and GlobaDataHolder and calls saveToDatabase for each fix, using one transaction per fix.
 * closeGPS unregisters the listener, and a mock fix leads to MainActivity.logoutFakeGPS at most
 * once per instance.
 */
package com.evroro.dmsapollodh.api;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.utils.ImageUtils;
import com.evroro.dmsapollodh.utils.Utils;

import java.util.function.Consumer;

import timber.log.Timber;

public class GoogleService1 extends Service implements LocationListener {
    private FragmentManager fragmentManager;
    /**
     * logoutFakeGPS is reached by casting this context, so it has to be a MainActivity.
     */
    private Context maContext;
    /**
     * Minimum time in milliseconds between updates, passed to requestLocationUpdates together with
     * the distance in meters below.
     */
    private static final long TIME = 5000;
    private static final long DISTANCE = 5;
    Handler handler = new Handler(Looper.getMainLooper());
    protected LocationManager mLocationManager;
    private SQLiteDatabase database;
    private String userCode, token;
    /**
     * Keeps logoutFakeGPS to a single call however many mock fixes arrive.
     */
    private boolean isShowDialogMock = false;
    private Runnable runnable;
    private long startTime = 0;

    // Getting Flags
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Set true only on the last-known-location path of getLocation.
     */
    public boolean isLocationAvailable = false;

    public GoogleService1() {
    }

    public GoogleService1(String userCode, FragmentManager fragmentManager, String token, Context maContext) {
        this.userCode = userCode;
        this.fragmentManager = fragmentManager;
        this.token = token;
        this.maContext = maContext;
        this.mLocationManager = (LocationManager) maContext.getSystemService(LOCATION_SERVICE);
        // Opens its own handle on the dmsapollo.db file instead of receiving one.
        this.database = Database.initDatabase(maContext, "dmsapollo.db");
    }

    /**
     * Returns true only when GPS is enabled and mLatitude has moved off its 0.1 start value;
     * otherwise it shows the settings dialog and returns false. Any exception, such as a missing
     * permission, returns false without the dialog.
     */
    public boolean getLocation() {
        try {
            // Getting GPS status
            isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Getting network status
            isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled) {
                String locationProvider = LocationManager.GPS_PROVIDER;
                // The network provider takes precedence whenever it is enabled, but only inside
                // this GPS-enabled branch; with GPS off nothing is requested at all.
                if (isNetworkEnabled) {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                }

                // Prefer the network provider when it is enabled
                mLocationManager.requestLocationUpdates(locationProvider, TIME, DISTANCE, this);
                if (mLocationManager != null) {
                    // On API 30 and newer a fresh fix is requested asynchronously on the main
                    // executor; older releases read the cached last known fix synchronously.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        mLocationManager.getCurrentLocation(
                                locationProvider,
                                null,
                                maContext.getMainExecutor(),
                                new Consumer<Location>() {
                                    @Override
                                    public void accept(Location location) {
                                        // A null result also clears mLocation, so the getters fall
                                        // back to the numbers stored earlier.
                                        mLocation = location;
                                        if (mLocation == null) {
                                            return;
                                        }
                                        mLatitude = mLocation.getLatitude();
                                        mLongitude = mLocation.getLongitude();
                                        accuracy = mLocation.getAccuracy();
                                        GlobaDataHolder.lat = mLatitude;
                                        GlobaDataHolder.lng = mLongitude;
                                        GlobaDataHolder.accuracy = accuracy;
                                        boolean isMock = checkMock(mLocation);
                                        Timber.d("Lat %f --- Lng %f --- isMock %s", mLatitude, mLongitude, isMock ? "true" : "false");
                                        if (isMock) {
                                            if(!isShowDialogMock) {
                                                isShowDialogMock = true;
                                                ((MainActivity) maContext).logoutFakeGPS();
                                            }
                                        }
                                    }
                                });
                    } else {
                        // Fall back to the last known location
                        Location location = mLocationManager.getLastKnownLocation(locationProvider);
                        // May store null here as well, which leaves the previous numbers in place.
                        mLocation = location;
                        if (location != null) {
                            mLatitude = location.getLatitude();
                            mLongitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                            isLocationAvailable = true;
                            GlobaDataHolder.lat = mLatitude;
                            GlobaDataHolder.lng = mLongitude;
                            GlobaDataHolder.accuracy = accuracy;
                            boolean isMock = checkMock(mLocation);
                            Timber.d("Lat %f --- Lng %f --- isMock %s", mLatitude, mLongitude, isMock ? "true" : "false");
                            if (isMock) {
                                if(!isShowDialogMock) {
                                    isShowDialogMock = true;
                                    ((MainActivity) maContext).logoutFakeGPS();
                                }
                            }
                        }
                    }
                }
            }
            // The 0.1 start value marks that no fix has been stored yet. A fix that the
            // asynchronous consumer delivers after this check does not change this call's result.
            if (!isGPSEnabled || mLatitude == 0.1) {
                askUserToOpenGPS();
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Properties
    Location mLocation;
    /**
     * Only latitude starts at 0.1, the no-fix marker tested in getLocation; longitude and accuracy
     * start at 0.
     */
    private double mLatitude = 0.1;
    private double mLongitude;
    private double accuracy;

    /**
     * When a Location is stored (by getLocation or onLocationChanged, the latest fix), the
     * getters reread it.
     */
    public double getLatitude() {
        // return latitude
        if (mLocation != null) {
            mLatitude = mLocation.getLatitude();
        }
        return mLatitude;
    }

    public double getLongitude() {
        // return longitude
        if (mLocation != null) {
            mLongitude = mLocation.getLongitude();
        }
        return mLongitude;
    }

    public double getAccuracy() {
        // return accuracy
        if (mLocation != null) {
            accuracy = mLocation.getAccuracy();
        }
        return accuracy;
    }

    /**
     * Function to close the GPS Connection
     */
    public void closeGPS() {
        // After this, no more fixes reach onLocationChanged until getLocation registers the
        // listener again.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(GoogleService1.this);
        }
    }

    /**
     * The positive button opens the system location settings; the negative one only closes the
     * dialog.
     */
    public void askUserToOpenGPS() {
        new AlertDialog.Builder(maContext)
                // Open the Location Settings
                .setTitle("Không thể xác định vị trí hiện tại của bạn")
                .setMessage("Vui lòng bật GPS & 3G/4G/5G để tiếp tục làm việc")
                .setPositiveButton("Mở cài đặt", (dialog, which) -> {
                    // On pressing Settings button
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    maContext.startActivity(intent);
                })
                .setNegativeButton("Đóng", (dialog, id) -> dialog.cancel())
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unlike getLocation, this path does not set isLocationAvailable.
        mLocation = location;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        accuracy = location.getAccuracy();

        GlobaDataHolder.lat = mLatitude;
        GlobaDataHolder.lng = mLongitude;
        GlobaDataHolder.accuracy = accuracy;
        boolean isMock = checkMock(location);

        Timber.d("Lat %f --- Lng %f --- isMock %s", mLatitude, mLongitude, isMock ? "true" : "false");
        // Each fix is written at once as its own row, mock fixes included.
        saveToDatabase(isMock);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the row from the fields that onLocationChanged last set, not from a passed Location,
     * so it must run after those fields are updated.
     */
    void saveToDatabase(boolean isMock) {
        // The address is resolved before the transaction begins, from the same latitude and
        // longitude that are written below.
        String address = ImageUtils.getAddressString(maContext, mLatitude, mLongitude);

        try {
            database.beginTransactionNonExclusive();
            ContentValues cv = new ContentValues();
            cv.put("UserCode", userCode);
            cv.put("Status", "False");
            cv.put("BatteryPercent", String.valueOf(Utils.getBatteryPercentage(maContext)));
            cv.put("NetworkStatus", Utils.checkNetworkStatus(maContext));
            cv.put("Lat", String.valueOf(mLatitude));
            cv.put("Lng", String.valueOf(mLongitude));
            cv.put("Accuracy", String.valueOf(accuracy));
            cv.put("Address", address);
            cv.put("Status", "False");
            cv.put("IsMock", (isMock ? "True" : "False"));
            // The timestamp comes from Utils.getDay at save time, not from the fix's own time.
            cv.put("TimeTracking", Utils.getDay());
            database.insert("RealTimeGPS", null, cv);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Toast.makeText(maContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls the insert back, and the
            // failure is shown only as a toast.
            database.endTransaction();
        }
        // The logout runs after the row is stored, so the mock fix is kept with IsMock set to
        // True.
        if (isMock) {
            if(!isShowDialogMock) {
                isShowDialogMock = true;
                ((MainActivity) maContext).logoutFakeGPS();
            }
        }
    }

    /**
     * Calls isFromMockProvider on API 30 and below and isMock on newer releases by reflection; any
     * lookup or invocation failure counts as not mock.
     */
    boolean checkMock(Location location) {
        Boolean mock = false;
        String methodName = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R ? "isFromMockProvider" : "isMock";
        try {
            mock = (Boolean) location.getClass().getDeclaredMethod(methodName).invoke(location);
        } catch (Exception ignored) {
        }

        return Boolean.TRUE.equals(mock);
    }
}
