/*
 * Collects device location fixes through the fused location provider, publishes each chosen fix to
 * GlobaDataHolder and stores the fixes in the RealTimeGPS table in batches. The three-argument
 * constructor must run first, since it sets the context, database, user code and LocationManager
 * that the other methods read. getLocation checks the GPS provider, startLocationUpdates registers
 * the callback and stopLocationUpdates removes it. Each callback batch is reduced to one best fix
 * by isBetterLocation and appended to a shared buffer; once ten fixes build up, saveToDatabase
 * writes them in one transaction and asks MainActivity to sync. A mock fix triggers
 * MainActivity.logoutFakeGPS at most once per instance.
 */
package com.evroro.dmsapollodh.api;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GoogleService extends Service {
    /**
     * The logout and sync calls cast this context to MainActivity, so it has to be that activity.
     */
    public Context maContext;
    private SQLiteDatabase database;
    private String userCode;
    protected LocationManager mLocationManager;
    boolean isGPSEnabled = false;
    /**
     * Set true on the first chosen fix and never reset in this class.
     */
    public boolean isLocationAvailable = false;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Guards logoutFakeGPS so that repeated mock fixes call it only once for this instance.
     */
    private boolean isShowDialogMock = false;
    /**
     * Holds chosen fixes until saveToDatabase runs; the callback fills it on the main looper, and
     * it is emptied after each save attempt.
     */
    private final List<Location> listSaveLocation = new ArrayList<>();

    public GoogleService() {
    }

    public GoogleService(Context context, SQLiteDatabase appDatabase, String mUserCode) {
        this.maContext = context;
        this.database = appDatabase;
        this.userCode = mUserCode;

        // LOCATION_SERVICE is the Context constant inherited through Service.
        this.mLocationManager = (LocationManager) maContext.getSystemService(LOCATION_SERVICE);
    }

    /**
     * Returns whether the GPS provider is enabled and shows the settings dialog when it is not; it
     * does not request a fix itself.
     */
    public boolean getLocation() {
        isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled) {
            askUserToOpenGPS();
        }
        return isGPSEnabled;
    }

    public void startLocationUpdates() {
        // The request asks for high accuracy and a 10 s interval, with updates no faster than
        // every 5 s, batched for at most 10 s, and it waits for an accurate first fix.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(maContext);

        // Thiết lập LocationRequest
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10000)
                .setWaitForAccurateLocation(true)
                .setMinUpdateIntervalMillis(5000)
                .setMaxUpdateDelayMillis(10000)
                .build();

        // Called on the main looper with one or more fixes; only the best fix of each batch is
        // kept.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Lấy kết quả location tốt nhất
                Location bestResult = null;
                for (Location location : locationResult.getLocations()) {
                    // Example: a batch holding a 15 m fix and a 9 m fix taken 3 s apart keeps the
                    // 9 m fix in either order, because the more accurate fix wins and a newer but
                    // less accurate one does not.
                    if (bestResult == null || isBetterLocation(location, bestResult)) {
                        bestResult = location;
                    }
                }

                // Đây là location chính xác nhất
                if (bestResult != null) {
                    isLocationAvailable = true;
                    listSaveLocation.add(bestResult);
                    // Flushes on every tenth buffered fix; saveToDatabase clears the buffer, so
                    // the count starts again from zero.
                    if(listSaveLocation.size() >= 10) {
                        saveToDatabase();
                    }
                    mLatitude = bestResult.getLatitude();
                    mLongitude = bestResult.getLongitude();
                    accuracy = bestResult.getAccuracy();
                    GlobaDataHolder.lat = mLatitude;
                    GlobaDataHolder.lng = mLongitude;
                    GlobaDataHolder.accuracy = accuracy;

                    // A mock fix has already been buffered and published above by the time this
                    // check runs.
                    boolean isMock = checkMock(bestResult);
                    Timber.d("Lat %f --- Lng %f --- isMock %s", mLatitude, mLongitude, isMock ? "true" : "false");
                    if (isMock) {
                        if(!isShowDialogMock) {
                            isShowDialogMock = true;
                            ((MainActivity) maContext).logoutFakeGPS();
                        }
                    }
                }
            }
        };

        // Yêu cầu cập nhật vị trí; bỏ qua nếu thiếu quyền
        try {
            // Callbacks arrive on the main thread; without location permission the
            // SecurityException is only printed and no updates arrive.
            fusedLocationClient.requestLocationUpdates(locationRequest,
                    locationCallback,
                    maContext.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fix more than a minute newer always wins, and one more than a minute older always loses,
     * whatever its accuracy. Otherwise a smaller accuracy radius wins, and a newer fix also wins
     * when it is not less accurate.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        // Kiểm tra xem location mới hơn
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 60;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60;
        boolean isNewer = timeDelta > 0;

        // Kiểm tra độ chính xác
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // accuracyDelta is truncated to int, so differences under 1 m count as equal: 8.5 m
        // against 8.0 m gives 0, and the newer of the two wins.
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > 0;

        // Quyết định location nào tốt hơn
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        }

        return false;
    }

    // Dừng nhận cập nhật vị trí
    public void stopLocationUpdates() {
        // Does nothing if startLocationUpdates has not run yet.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    // Properties
    double mLatitude = 0.1;
    /**
     * These hold 0.1 until the first chosen fix overwrites them.
     */
    double mLongitude = 0.1;
    double accuracy = 0.1;

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Reads the mock flag by reflection, calling isFromMockProvider on API 30 and below and isMock
     * on newer releases; any failure leaves the result false.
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

    public double getLongitude() {
        return mLongitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The system location settings screen opens only if the user picks the positive button.
     */
    public void askUserToOpenGPS() {
        new AlertDialog.Builder(maContext)
                // Open the Location Settings
                .setTitle("Location not available, Open GPS?")
                .setMessage("Activate GPS to use use location services?")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    // On pressing Settings button
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    maContext.startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * Writes every buffered fix as one RealTimeGPS row inside a single transaction.
     */
    void saveToDatabase() {
        try {
            database.beginTransactionNonExclusive();

            for (Location location : listSaveLocation) {
                // Address, battery and network values are looked up at save time for each row, so
                // all rows in a batch carry the battery and network state of the moment of saving.
                String address = Utils.getAddressString(maContext, location.getLatitude(), location.getLongitude());

                ContentValues cv = new ContentValues();
                cv.put("UserCode", userCode);
                cv.put("BatteryPercent", String.valueOf(Utils.getBatteryPercentage(maContext)));
                cv.put("NetworkStatus", Utils.checkNetworkStatus(maContext));
                cv.put("Lat", String.valueOf(location.getLatitude()));
                cv.put("Lng", String.valueOf(location.getLongitude()));
                cv.put("Accuracy", String.valueOf(location.getAccuracy()));
                cv.put("Address", address);
                cv.put("Status", "false");
                cv.put("IsMock", (checkMock(location) ? "True" : "False"));
                // The timestamp comes from the fix itself, not from the save time.
                cv.put("TimeTracking", dayFromUnixEpoch(location.getTime()));
                database.insert("RealTimeGPS", null, cv);

            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Toast.makeText(maContext, ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. On an exception
            // the inserts are rolled back, yet the buffer is still cleared and the sync is still
            // requested.
            database.endTransaction();
            listSaveLocation.clear();
            ((MainActivity) maContext).syncRealtimeGPS();
        }
    }

    /**
     * Formats a millisecond timestamp as yyyy-MM-dd HH:mm:ss in the Asia/Ho_Chi_Minh zone.
     */
    private String dayFromUnixEpoch(long unixEpoch){
        // Integer division drops the sub-second part, so 1999 ms becomes 1 s.
        Instant instant = Instant.ofEpochSecond(unixEpoch / 1000); // Convert the seconds component
        ZoneId vietnamZone = ZoneId.of("Asia/Ho_Chi_Minh");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return instant.atZone(vietnamZone).format(formatter);
    }
}
