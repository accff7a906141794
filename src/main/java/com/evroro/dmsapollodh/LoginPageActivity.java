/*
 * Hosts the login screen, and on creation prepares the local SQLite store, registers the FCM
 * completion listener and asks for runtime permissions. A login request from the fragment first
 * goes through a version check, then a form-encoded password login; the returned User is saved to
 * the User table and SettingsMy, and an FCM token registration may follow before MainActivity
 * opens. The database field is opened once in initView and shared by the schema setup and user
 * storage. The progressDialog field is shown by the network calls and closed by their callbacks. A
 * separate export path copies the database file to shared storage and hands it to an email app.
 */
package com.evroro.dmsapollodh;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.evroro.dmsapollodh.api.EndPoints;
import com.evroro.dmsapollodh.api.GsonRequest;
import com.evroro.dmsapollodh.api.JsonRequest;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.LoginDialogInterface;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.utils.JsonUtils;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.adapter.ViewPagerAdapter;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;
import com.evroro.dmsapollodh.ux.fragment.login.LoginFragment;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Activity that receives the LoginDialogInterface callbacks itself and forwards successful logins
 * to another LoginDialogInterface set from outside.
 */
public class LoginPageActivity extends AppCompatActivity implements LoginDialogInterface {
    /**
     * Format string passed to Timber.d to log the User parsed from a successful login response.
     */
    public static final String MSG_RESPONSE = "response: %s";

    /**
     * Handle to the app database opened in initView; checkDatabase and insertUser both use it, so
     * initView must run before either.
     */
    public SQLiteDatabase database;
    private LoginDialogInterface loginDialogInterface;
    /**
     * Shared busy indicator: Checkversion and sendRegistrationToServer show it, and the network
     * callbacks dismiss or cancel it.
     */
    private ProgressDialog progressDialog;
    PagerSlidingTabStrip tab;
    /**
     * Active user read from SettingsMy; setViewPager reads its password to prefill the login form.
     */
    private User user;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;


    //FCM
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private LocationCallback mLocationCallback;


    /**
     * Clears the stored active user and password by passing nulls to SettingsMy.setActiveUser.
     */
    public static void logoutUser() {
        SettingsMy.setActiveUser(null, null);
    }

    /**
     * Target for successfulLoginOrRegistration; it must be set before that callback fires, because
     * the callback calls it without a null check.
     */
    public void setLoginDialogInterface(LoginDialogInterface loginDialogInterface) {
        this.loginDialogInterface = loginDialogInterface;
    }


    /**
     * Builds the screen in a fixed order: window features, layout, views, pager, FCM receiver,
     * schema upgrade, then permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login_page);
        // initView must come first because setViewPager needs tab, viewPager and user, and
        // checkDatabase needs database.
        initView();
        setViewPager();
        initFCM();
        checkDatabase();
        requestPermission();

        // Reloads the active user after setup; the value is the same SettingsMy call initView
        // already made.
        user = SettingsMy.getActiveUser();
    }

    /**
     * Reads the active user, creates the progress dialog, opens dmsapollo.db and finds the tab
     * strip and pager views.
     */
    private void initView() {
        user = SettingsMy.getActiveUser();

        // The false argument and the text are passed through to Utils.generateprogressDialog,
        // which builds the dialog.
        progressDialog = Utils.generateprogressDialog(LoginPageActivity.this,  false, "Đang tải");
        database = Database.initDatabase(this, "dmsapollo.db");
        tab = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.htab_viewpager);
    }

    //FCM
    private void initFCM() {
        // Receiver for the local REGISTRATION_COMPLETE broadcast; onResume registers it and
        // onPause unregisters it, so it only listens while the screen is in front.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getAction is called without a null check, so an intent with no action would
                // throw here; the filter in onResume only lets REGISTRATION_COMPLETE through.
                if (intent.getAction().equalsIgnoreCase(SettingsMy.REGISTRATION_COMPLETE)) {
                    // A non-empty stored token counts as success, an empty one as failure; either
                    // way the receiver only logs.
                    if (!SettingsMy.getTokenSentToServer().equals("")) {
                        Timber.d("Fcm registration success.");
                    } else {
                        Timber.e("Fcm registration failed. Device isn't registered on server.");
                    }
                }
            }
        };
    }

    /**
     * Brings the local schema up to date on each start: it creates missing tables with IF NOT
     * EXISTS and adds missing columns with ALTER TABLE. Every column probe runs SELECT * on an
     * existing table, so the tables it reads (OrderDetail, Order, OM_Frequency, DisplayTracking,
     * DisplayDetail, Customer, RealTimeGPS) must already be in the database; otherwise rawQuery
     * throws.
     */
    private void checkDatabase() {


        // Holds locally captured customer images with an IsSync flag; IF NOT EXISTS makes this a
        // no-op on later starts.
        String CreateTable = "CREATE TABLE IF NOT EXISTS CustomerImage(" +
                "CpnyCode TEXT " +
                ",SalesmanCode TEXT" +
                ",CustomerCode TEXT " +
                ", Image TEXT" +
                ", IsSync TEXT" +
                ")";

        database.execSQL(CreateTable);


        // Local alias for the shared database handle that all the probes and DDL below use.
        final SQLiteDatabase sqLiteDatabase = database;

        //<editor-fold desc="isPromotion">
        Cursor cursor0 = sqLiteDatabase.rawQuery("SELECT * FROM OrderDetail", null);
        // Column probe: SELECT * yields a cursor whose column names match the table even when it
        // has no rows, and getColumnIndex returns -1 for a missing column; for example, an
        // OrderDetail without isPromotion gives -1, so the ALTER runs once and later starts find
        // the column.
        int columnIndex0 = cursor0.getColumnIndex("isPromotion");
        cursor0.close();
        // The DEFAULT 'false' fills the new column for rows already in OrderDetail, so old order
        // lines read as non-promotion.
        if (columnIndex0 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN isPromotion TEXT DEFAULT 'false'");
        }
        //</editor-fold>

        //<editor-fold desc="OrderFull">
        Cursor cursor1 = sqLiteDatabase.rawQuery("SELECT * FROM [Order]", null);
        // Order is a reserved SQL word, hence the square brackets around the table name in both
        // the probe and the ALTER.
        int columnIndex1 = cursor1.getColumnIndex("OrderFull");
        cursor1.close();
        if (columnIndex1 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [Order] ADD COLUMN OrderFull TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="OrderFull">
        Cursor cursor2 = sqLiteDatabase.rawQuery("SELECT * FROM [OrderDetail]", null);
        // Same probe for OrderFull on OrderDetail, independent of the one on Order above.
        int columnIndex2 = cursor2.getColumnIndex("OrderFull");
        cursor2.close();
        if (columnIndex2 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN OrderFull TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="LineDiscManualAuto">
        Cursor cursor3 = sqLiteDatabase.rawQuery("SELECT * FROM [OrderDetail]", null);
        // Adds LineDiscManualAuto as TEXT with no default, so existing rows get NULL.
        int columnIndex3 = cursor3.getColumnIndex("LineDiscManualAuto");
        cursor3.close();
        if (columnIndex3 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN LineDiscManualAuto TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="DocDisc">
        Cursor cursor4 = sqLiteDatabase.rawQuery("SELECT * FROM [OrderDetail]", null);
        // The four document-discount columns are probed one by one, so a table that already has
        // some of them only gains the missing ones.
        int columnIndex4 = cursor4.getColumnIndex("DocDiscID");
        cursor4.close();
        if (columnIndex4 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN DocDiscID TEXT");
        }

        Cursor cursor5 = sqLiteDatabase.rawQuery("SELECT * FROM [OrderDetail]", null);
        int columnIndex5 = cursor5.getColumnIndex("DocDiscSeq");
        cursor5.close();
        if (columnIndex5 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN DocDiscSeq TEXT");
        }

        Cursor cursor6 = sqLiteDatabase.rawQuery("SELECT * FROM [OrderDetail]", null);
        int columnIndex6 = cursor6.getColumnIndex("DocDisc");
        cursor6.close();
        if (columnIndex6 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN DocDisc TEXT");
        }

        Cursor cursor7 = sqLiteDatabase.rawQuery("SELECT * FROM [OrderDetail]", null);
        int columnIndex7 = cursor7.getColumnIndex("DocDiscPercent");
        cursor7.close();
        if (columnIndex7 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE [OrderDetail] ADD COLUMN DocDiscPercent TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="IsSync">
        Cursor cursor8 = sqLiteDatabase.rawQuery("SELECT * FROM OM_Frequency", null);
        // Adds the IsSync flag to OM_Frequency when it is absent.
        int columnIndex8 = cursor8.getColumnIndex("IsSync");
        cursor8.close();
        if (columnIndex8 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN IsSync TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="VisitSort">
        Cursor cursor9 = sqLiteDatabase.rawQuery("SELECT * FROM OM_Frequency", null);
        // Adds VisitSort to OM_Frequency when it is absent.
        int columnIndex9 = cursor9.getColumnIndex("VisitSort");
        cursor9.close();
        if (columnIndex9 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN VisitSort TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="DisplayBreakCode">
        Cursor cursor10 = sqLiteDatabase.rawQuery("SELECT * FROM DisplayTracking", null);
        // Adds DisplayBreakCode to DisplayTracking when it is absent.
        int columnIndex10 = cursor10.getColumnIndex("DisplayBreakCode");
        cursor10.close();
        if (columnIndex10 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE DisplayTracking ADD COLUMN DisplayBreakCode TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="Display Tracking">
        Cursor cursor11 = sqLiteDatabase.rawQuery("SELECT * FROM DisplayDetail", null);
        // DisplayDetail gains Status and IsSync through two separate probes.
        int columnIndex11 = cursor11.getColumnIndex("Status");
        cursor11.close();
        if (columnIndex11 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE DisplayDetail ADD COLUMN Status TEXT");
        }

        Cursor cursor12 = sqLiteDatabase.rawQuery("SELECT * FROM DisplayDetail", null);
        int columnIndex12 = cursor12.getColumnIndex("IsSync");
        cursor12.close();
        if (columnIndex12 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE DisplayDetail ADD COLUMN IsSync TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="MonSort">
        Cursor cursor13 = sqLiteDatabase.rawQuery("SELECT * FROM OM_Frequency", null);
        // Only MonSort is probed, and its absence is taken to mean all seven weekday sort columns
        // are missing.
        int columnIndex13 = cursor13.getColumnIndex("MonSort");
        cursor13.close();
        if (columnIndex13 < 0) {
            // The try stops at the first failing ALTER; for example, if TueSort already existed,
            // MonSort would be added, the TueSort ALTER would throw a duplicate-column error, the
            // remaining five would be skipped, and the error text would appear as a toast.
            try {
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN MonSort TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN TueSort TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN WedSort TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN ThuSort TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN FriSort TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN SatSort TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE OM_Frequency ADD COLUMN SunSort TEXT");
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        //</editor-fold>

        //<editor-fold desc="ZoneCode">
        Cursor cursor14 = sqLiteDatabase.rawQuery("SELECT * FROM Customer", null);
        // ZoneCode and AreaCode are added to Customer through separate probes.
        int columnIndex14 = cursor14.getColumnIndex("ZoneCode");
        cursor14.close();
        if (columnIndex14 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE Customer ADD COLUMN ZoneCode TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="AreaCode">
        Cursor cursor15 = sqLiteDatabase.rawQuery("SELECT * FROM Customer", null);
        int columnIndex15 = cursor15.getColumnIndex("AreaCode");
        cursor15.close();
        if (columnIndex15 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE Customer ADD COLUMN AreaCode TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="Nhóm_tracking_isMock">
        Cursor cursor16 = sqLiteDatabase.rawQuery("SELECT * FROM RealTimeGPS", null);
        // Adds IsMock to an existing RealTimeGPS table; the CREATE further down already includes
        // IsMock for databases where that table is new.
        int columnIndex16 = cursor16.getColumnIndex("IsMock");
        cursor16.close();
        if (columnIndex16 < 0) {
            sqLiteDatabase.execSQL("ALTER TABLE RealTimeGPS ADD COLUMN IsMock TEXT");
        }
        //</editor-fold>

        //<editor-fold desc="CreateTable">

        String createOrderSalesman = "CREATE TABLE IF NOT EXISTS OrderSalesman(" +
                " ProductCode TEXT" +
                ", Qty TEXT" +
                ", QtyCS TEXT" +
                ", QtyEA TEXT" +
                ", OrderDate TEXT" +
                ")";
        // The tables from here on are created only when absent, with every column typed TEXT; an
        // existing table is left as it is, with no column added.
        sqLiteDatabase.execSQL(createOrderSalesman);

        String createFrequency = "CREATE TABLE IF NOT EXISTS Frequency (" +
                " Code TEXT" +
                ", Descr TEXT" +
                ", Frequency TEXT" +
                ")";
        sqLiteDatabase.execSQL(createFrequency);

        String createDayOfWork = "CREATE TABLE IF NOT EXISTS DayOfWork (" +
                " `DayOfWork` TEXT" +
                ", `DayOfCurrent` TEXT" +
                ", `Process` TEXT" +
                ",`CurrentDay` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createDayOfWork);

        String createKPI_Overview = "CREATE TABLE IF NOT EXISTS `KPI_Overview` (" +
                " `KPICode` TEXT" +
                ", `Descr` TEXT" +
                ", `SortNbr` TEXT" +
                ", `Target` TEXT" +
                ", `Process_Today` TEXT" +
                ", `Process_Month` TEXT" +
                ", `Remain` TEXT" +
                ", `Percent` TEXT" +
                ",`CurrentDay` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createKPI_Overview);

        String createKPI_Report = "CREATE TABLE IF NOT EXISTS `KPI_Report` (" +
                " `KPICode` TEXT" +
                ", `Descr` TEXT" +
                ", `SortNbr` TEXT" +
                ", `Target` TEXT" +
                ", `Process` TEXT" +
                ",`CurrentDay` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createKPI_Report);

        String createOM_CheckSyn = "CREATE TABLE IF NOT EXISTS `OM_CheckSync` (" +
                " `CpnyCode` TEXT" +
                ", `SalesmanCode` TEXT" +
                ", `Version` TEXT" +
                ", `StartSync` TEXT" +
                ", `EndSync` TEXT" +
                ",`Status` TEXT" +
                ",`Message` TEXT" +
                ",`NetworkStatus` TEXT" +
                ",`Lat` TEXT" +
                ",`Lng` TEXT" +
                ",`IsSync` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createOM_CheckSyn);

        // Notice is the only table here with a primary key, so inserting a second row with the
        // same Code fails unless the insert uses a conflict strategy.
        String createNotice = "CREATE TABLE IF NOT EXISTS `Notice` (" +
                "`Code` TEXT PRIMARY KEY" +
                ", `Descr` TEXT" +
                ", `BriefDescr` TEXT" +
                ", `TotalDescr` TEXT" +
                ", `FromDate` TEXT" +
                ",`ToDate` TEXT" +
                ",`Status` TEXT" +
                ",`IsRead` TEXT" +
                ", `CreatedTime` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createNotice);

        String createStepConfig = "CREATE TABLE IF NOT EXISTS `StepConfig` (" +
                "`Checkin` TEXT" +
                ", `Feedback` TEXT" +
                ", `Merchandizing` TEXT" +
                ", `OutletPicsTracking` TEXT" +
                ", `POSM` TEXT" +
                ", `CheckCountStock` TEXT" +
                ", `Orders` TEXT" +
                ", `Shipping` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createStepConfig);

        String createReportSellOut = "CREATE TABLE IF NOT EXISTS `ReportSellOut` (" +
                "`ProductCode` TEXT" +
                ", `ProductName` TEXT" +
                ", `PrevQuantity`\tTEXT" +
                ", `PrevSales`\tTEXT" +
                ", `CurQuantity` TEXT" +
                ", `CurSales` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createReportSellOut);


        String createOM_DisplaySalesman = "CREATE TABLE IF NOT EXISTS `OM_DisplaySalesman` (" +
                "`DisplayCode` TEXT" +
                ", `CpnyCode` TEXT" +
                ", `Salesman`\tTEXT" +
                ", `Budget`\tTEXT" +
                ")";
        sqLiteDatabase.execSQL(createOM_DisplaySalesman);


        String createOM_DiscSeq_Opt = "CREATE TABLE IF NOT EXISTS `OM_DiscSeq_Opt` (" +
                "`DiscID` TEXT" +
                ", `DiscSeqID` TEXT" +
                ", `SchemaNbr`\tTEXT" +
                ", `NewCust`\tTEXT" +
                ", `FirstOrder`\tTEXT" +
                ", `OnlyOneOrder`\tTEXT" +
                ", `NotRunWith`\tTEXT" +
                ")";
        sqLiteDatabase.execSQL(createOM_DiscSeq_Opt);

        String ar_customerHistory = "CREATE TABLE IF NOT EXISTS " +
                "'AR_CustomerHistory' (" +
                "'Year' TEXT, " +
                "'CustCode' TEXT, " +
                "'Type' TEXT, " +
                "'ProductCode' TEXT, " +
                "'Unit' TEXT, " +
                "'UnitRate' TEXT, " +
                "'One' TEXT, " +
                "'Two' TEXT, " +
                "'Three' TEXT, " +
                "'Four' TEXT, " +
                "'Five' TEXT, " +
                "'Six' TEXT, " +
                "'Seven' TEXT, " +
                "'Eight' TEXT, " +
                "'Nine' TEXT, " +
                "'Ten' TEXT, " +
                "'Eleven' TEXT, " +
                "'Twelve' TEXT, " +
                "'Total' TEXT)";
        sqLiteDatabase.execSQL(ar_customerHistory);


        String createCustomerDistance = "CREATE TABLE IF NOT EXISTS " +
                "`CustomerDistance` (" +
                "`CustCode` TEXT" +
                ",`IsDistance` TEXT" +
                ",`Distance` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createCustomerDistance);


        // Includes IsMock from the start, matching the column the probe above adds to older copies
        // of this table.
        String createRealTimeGPS = "CREATE TABLE IF NOT EXISTS `RealTimeGPS` (" +
                "`UserCode` TEXT" +
                ", `Lat` TEXT" +
                ", `Lng` TEXT" +
                ", `Accuracy` TEXT" +
                ", `NetworkStatus` TEXT" +
                ",`TimeTracking` TEXT" +
                ",`BatteryPercent` TEXT" +
                ",`Status` TEXT" +
                ",`Address` TEXT" +
                ",`IsMock` TEXT" +
                ")";
        sqLiteDatabase.execSQL(createRealTimeGPS);

    }

    /**
     * Asks for any missing permissions in one batch under request code 122. On API 32 (S_V2) and
     * below it includes the two external-storage permissions; above that it uses READ_MEDIA_IMAGES
     * instead.
     */
    private void requestPermission() {
        // The cut at S_V2 matches API 33, where the media permissions replace READ and
        // WRITE_EXTERNAL_STORAGE for image access.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                // If any one of the seven is missing, the whole list is requested again, including
                // those already granted; the result handler is not overridden here.
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE
                }, 122);
            }
        } else {
            // Same check for API 33 and above, with six permissions and no external-storage
            // entries.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE
                }, 122);
            }
        }
    }

    /**
     * Posts the app version to the version endpoint before any login. An outdated version shows an
     * update dialog and stops; otherwise a non-empty email goes on to logInWithEmail, and an empty
     * one opens MainActivity directly. mEmail must not be null, because equalsIgnoreCase is called
     * on it.
     */
    private void Checkversion(String mEmail, String password) {
        // Shown here and left open on the login path; logInWithEmail's callbacks cancel it.
        progressDialog.show();

        JSONObject requestBody = new JSONObject();
        try {
            // The request body holds only the Version field, taken from Utils.getVersion.
            requestBody.put("Version", Utils.getVersion(this));
            Log.d("kquaaa", requestBody.toString());
        } catch (JSONException e) {
            MsgUtils.showToast(LoginPageActivity.this, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
            return;
        }

        String endpoint = EndPoints.CHECK_VERSION;
        // The Volley request is queued under the product_requests tag, which onStop does not
        // cancel, so a reply can still arrive after the screen stops.
        JsonRequest jsObjRequest = new JsonRequest(Request.Method.POST, endpoint, requestBody, response -> {
            try {
                // The update prompt appears only when the server answers Success "false" and the
                // running package is com.evroro.dmsapollodh; a build with another package id skips
                // the prompt and continues to login.
                if (response.getString("Success").equalsIgnoreCase("false") && getPackageName().equalsIgnoreCase("com.evroro.dmsapollodh")) {
                    LoginPageActivity.this.progressDialog.dismiss();
                    // Only the warnDialog callback does anything, opening the store page through
                    // an ACTION_VIEW intent; the other three callbacks are empty.
                    WarnDialog.newInstance("Cập nhật phiên bản mới", getString(R.string.Update_version), new PopupInterface() {
                        @Override
                        public void successDialog() {

                        }

                        @Override
                        public void warnDialog() {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evroro.dmsapollodh")));
                        }

                        @Override
                        public void yesOption() {

                        }

                        @Override
                        public void noOption() {

                        }
                    }).show(getSupportFragmentManager(), "WarnDialog");

                } else {
                    // If the email is empty, login is skipped and MainActivity opens, with the
                    // progress dialog still showing.
                    if (!mEmail.equalsIgnoreCase(""))
                        logInWithEmail(mEmail, password);
                    else
                        startActivity(new Intent(LoginPageActivity.this, MainActivity.class));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Any Volley error, including a timeout or a server error status, lands here and shows
            // a dialog about the missing internet connection.
            LoginPageActivity.this.progressDialog.dismiss();
            WarnDialog.newInstance("Không có kết nối internet", "Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", new PopupInterface() {
                @Override
                public void successDialog() {

                }

                @Override
                public void warnDialog() {

                }

                @Override
                public void yesOption() {

                }

                @Override
                public void noOption() {

                }
            }).show(getSupportFragmentManager(), "WarnDialog");
        }, getSupportFragmentManager(), null);
        // Uses the app-wide retry policy and disables caching so each check reaches the server.
        jsObjRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        jsObjRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjRequest, "product_requests");
    }

    /**
     * Fills the pager with a single login tab and binds the tab strip to it. Needs user to be
     * loaded first, so it runs after initView.
     */
    public void setViewPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        //create all fragments and add them to the adapter
        String userPassword = "";

        // With no active user the fragment gets an empty password; otherwise it gets the password
        // stored in the User object.
        if (user != null) {
            userPassword = user.getPassword();
        }
        // The fragment receives this activity as its context, and its login and export actions
        // call back through login and exportData.
        adapter.addFrag(LoginFragment.newInstance(LoginPageActivity.this, userPassword), getString(R.string.Log_In));

        //Set the adapter
        viewPager.setAdapter(adapter);

        //Bind the view with the ViewPager .
        //Binding is essential, or the indicator's won't know what the viewPager is doing
        tab.setViewPager(viewPager);
    }

    /**
     * Forwards to the interface given through setLoginDialogInterface.
     */
    @Override
    public void successfulLoginOrRegistration(User user) {
        loginDialogInterface.successfulLoginOrRegistration(user);
    }

    /**
     * Login from the fragment always runs the version check first; Checkversion starts the actual
     * login only after a successful check.
     */
    @Override
    public void login(String email, String pass) {
        Checkversion(email, pass);
    }

    /**
     * Export request from the fragment; runs the database copy and then the email share.
     */
    @Override
    public void exportData() {
        export();
    }

    /**
     * Returns true only when the GPS provider is enabled; network-based location does not count.
     */
    public boolean onOffGps() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Saves the logged-in user to the local User table and to SettingsMy, then either registers a
     * pending FCM token or opens MainActivity. With a token stored, MainActivity opens only from
     * sendRegistrationToServer's success branch.
     */
    private void handleUserLogin(final User user, String password) {
        insertUser(user, password);
        SettingsMy.setActiveUser(user, password);
        // A non-empty token in SettingsMy means an FCM token is waiting to be sent to the server.
        if (!SettingsMy.getTokenSentToServer().equalsIgnoreCase(""))
            sendRegistrationToServer(user, SettingsMy.getTokenSentToServer());
        else {
            startActivity(new Intent(LoginPageActivity.this, MainActivity.class));
        }
    }

    /**
     * Posts the FCM token with the user code and platform to the notification endpoint, authorized
     * with the user's access token. On Success it clears the stored token and opens MainActivity.
     * On a "false" Success or a network error the user stays on this screen.
     */
    private void sendRegistrationToServer(User user, final String token) {

        // With a null user nothing is sent and no screen opens.
        if (user != null) {
            progressDialog.show();

            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("CreatedScreen", "Android");
                requestBody.put("TokenValue", token);
                requestBody.put("UserName", user.getUserCode());
                Log.d("kquaaa", requestBody.toString());
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), null,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            String endpoint = EndPoints.REGISTER_NOTIFICATION;
            // Queued under product_requests, so onStop does not cancel it.
            JsonRequest jsObjRequest = new JsonRequest(Request.Method.POST, endpoint, requestBody, new Response
                    .Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Any value other than "false" (case-insensitive) counts as success; a
                        // response without a Success field throws JSONException, which is only
                        // printed.
                        if (response.getString("Success").equalsIgnoreCase("false")) {
                            Toast.makeText(getApplicationContext(), "Không thể gửi token device", Toast.LENGTH_SHORT).show();
                        } else {
                            // Clearing the token makes the next login skip registration and go
                            // straight to MainActivity.
                            SettingsMy.setTokenSentToServer("");
                            Intent intent = new Intent(LoginPageActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // Errors only close the dialog, with no message and no navigation.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, getSupportFragmentManager(), user.getAccessToken());
            jsObjRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
            jsObjRequest.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(jsObjRequest, "product_requests");

        }
    }

    /**
     * Keeps exactly one row in the User table by deleting all existing rows and then inserting the
     * new user. Any exception shows its message in a toast, and the finally block ends the
     * transaction.
     */
    private void insertUser(User user, String password) {
        try {

            // The count is only used to decide whether to delete; the delete runs before the
            // transaction starts.
            Cursor cursor = database.rawQuery("SELECT * FROM User", null);
            int count = cursor.getCount();
            if (count > 0) {
                database.delete("User", null, null);
            }
            cursor.close();

            // The non-exclusive transaction lets readers continue while the insert runs; without
            // setTransactionSuccessful the insert would be rolled back in endTransaction.
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("Code", user.getUserCode());
            values.put("Name", user.getName());
            values.put("Email", user.getEmail());
            values.put("Password", "Password");
            values.put("Phone", user.getPhone());
            values.put("Token", user.getAccessToken());
            values.put("CpnyName", user.getCpnyName());
            values.put("ProjectName", user.getProjectType());
            values.put("ProjectType", user.getProjectType());
            database.insert("User", null, values);
            database.setTransactionSuccessful();


        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on every exit path so the transaction opened above is always closed.
            database.endTransaction();
        }
    }

    /**
     * Returns an empty string in every case.
     */
    private String getImei() {
        return "";
    }

    /**
     * Sends the credentials to the login endpoint and parses the reply into a User with
     * GsonRequest. Success goes to handleUserLogin. Only HTTP 400 replies with a body show a
     * dialog; other errors just close the progress dialog. The request is tagged
     * login_dialog_requests so that onStop can cancel it.
     */
    public void logInWithEmail(final String email, final String password) {

        // The email is stored as the hint before the request, so it is kept even when login fails.
        SettingsMy.setUserEmailHint(email);

        // The endpoint template is filled with an empty string.
        String endpoint = String.format(EndPoints.USER_LOGIN_EMAIL, "");
        // The body is form-encoded as a password grant, the user name and password URL-encoded.
        // The imei field carries the value from SettingsMy.getUserUIID.
        String requestBody = "username=" + Uri.encode(email) + "&password=" + Uri.encode(password) + "&grant_type=password&imei=" + SettingsMy.getUserUIID();
        try {
            // The result is not used; the call only serves to abort with an internal-error toast
            // when it throws JSONException.
            JsonUtils.createUserAuthentication(email, password);
        } catch (JSONException e) {
            Timber.e(e, "Parse logInWithEmail exception");
            MsgUtils.showToast(LoginPageActivity.this, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
            return;
        }

        // The final true and null arguments go to GsonRequest's constructor.
        GsonRequest<User> jsObjRequest = new GsonRequest<>(Request.Method.POST, endpoint, requestBody, User.class, new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
                // Logs the parsed user through MSG_RESPONSE, e.g. "response: " followed by
                // user.toString().
                Timber.d(MSG_RESPONSE, user.toString());
                handleUserLogin(user, password);
            }
        }, error -> {


            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // A missing networkResponse, as on a timeout or no connection, shows nothing beyond
            // closing the dialog.
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                // Only status 400 is handled; for example, a 401 or 500 reply falls through with
                // no message to the user.
                switch (response.statusCode) {
                    case 400:
                        // The 400 body is decoded as JSON; getString throws when error or
                        // error_description is absent, and that exception is only printed.
                        String json = new String(response.data);
                        try {
                            JSONObject object = new JSONObject(json);
                            String errorKey = object.getString("error");
                            String errorDescription = object.getString("error_description");
                            if (errorKey != null && errorDescription != null) {
                                // An unknown error key leaves msg empty, and the dialog still
                                // shows with an empty message.
                                String msg = "";
                                switch (errorKey) {
                                    case "unactivated_user":
                                        msg = "Tài khoản chưa được kích hoạt. Vui lòng thử lại sau";
                                        // For an unactivated account, the server's
                                        // error_description is stored through
                                        // SettingsMy.setUserCodeSentToServer.
                                        SettingsMy.setUserCodeSentToServer(errorDescription);
                                        break;
                                    case "invalid_grant":
                                        msg = getString(R.string.Incorrect_login);
                                        break;
                                    case "invalid_UserImei":
                                        msg = "Số id DMS và tài khoản không trùng khớp. Vui lòng liên hệ admin để được kích hoạt";
                                        break;
                                    default:
                                        break;
                                }
                                // The login-failure dialog has empty callbacks; it only informs
                                // the user.
                                WarnDialog.newInstance("Đăng nhập thất bại", msg,
                                        new PopupInterface() {
                                            @Override
                                            public void successDialog() {

                                            }

                                            @Override
                                            public void warnDialog() {

                                            }

                                            @Override
                                            public void yesOption() {

                                            }

                                            @Override
                                            public void noOption() {

                                            }
                                        }).show(getSupportFragmentManager(), "WarnDialog");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        break;
                }
            }
        }, getSupportFragmentManager(), null, true);
        // Same retry and no-cache settings as the other requests; the tag matches the one onStop
        // cancels.
        jsObjRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        jsObjRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsObjRequest, "login_dialog_requests");
    }

    /**
     * Copies dmsapollo.db to a new numbered file in shared storage, then calls shareViaEmail. The
     * dbname counter in SettingsMy is raised before each copy; for example, a stored 4 produces
     * dmsapollo_5.db and leaves 5 stored, which shareViaEmail then reads to find the same file.
     * Any exception shows its text in a long toast and skips the share.
     */
    private void export() {
        try {
            // From API 29 the copy goes through MediaStore into Documents/ApolloDMSDH/Database;
            // before that it writes straight to external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                File currentDB = getDatabasePath("dmsapollo.db");
                ContentValues contentValues = new ContentValues();
                // The counter is increased before the file is written, so a failed copy still uses
                // up a number.
                int dbname = SettingsMy.getParam("dbname");
                SettingsMy.putParamInt("dbname", dbname + 1);

                // The display name and relative path set where MediaStore places the new file; the
                // MIME type marks it as a SQLite database.
                contentValues.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "dmsapollo_" + (dbname + 1) + ".db");
                contentValues.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/x-sqlite3");
                contentValues.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/ApolloDMSDH/Database/");

                // insert returns the new item's Uri, and openOutputStream on that Uri gives the
                // stream the bytes are written to.
                Uri databaseUri = getContentResolver().insert(MediaStore.Files.getContentUri("external"), contentValues);
                OutputStream outputStream = getContentResolver().openOutputStream(databaseUri);
                // The whole database is read into a single array sized from the file length cast
                // to int, then written out in one call.
                int size = (int) currentDB.length();
                byte[] bytes = new byte[size];
                try {
                    BufferedInputStream bufferedInputStream =
                            new BufferedInputStream(new FileInputStream(currentDB));
                    bufferedInputStream.read(bytes, 0, bytes.length);
                    bufferedInputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                outputStream.write(bytes);
                outputStream.close();
            } else {
                File sd = Environment.getExternalStorageDirectory();
                File data = Environment.getDataDirectory();
                FileChannel source;
                FileChannel destination;
                // The source path is built under the data directory from the fixed package name
                // and database file name.
                String currentDBPath = "/data/" + "com.evroro.dmsapollodh" + "/databases/" + "dmsapollo.db";
                String DIR = "/ApolloDMSDH/Database";
                // When external storage is not writable, no copy is made, yet shareViaEmail still
                // runs and reports the missing attachment.
                if (sd.canWrite()) {
                    File Dir = new File(Environment.getExternalStorageDirectory() + DIR);
                    if (!Dir.exists()) {
                        File file = new File(Environment.getExternalStorageDirectory() + DIR + "/");
                        file.mkdirs();
                    }
                    // The same counter scheme as the API 29 path names the backup file.
                    int dbname = SettingsMy.getParam("dbname");
                    SettingsMy.putParamInt("dbname", dbname + 1);
                    String currentDBPath2 = "dmsapollo_" + (dbname + 1) + ".db";
                    File currentDB = new File(data, currentDBPath);
                    File backupDB = new File(Environment.getExternalStorageDirectory() + DIR + "/", currentDBPath2);
                    source = new FileInputStream(currentDB).getChannel();
                    destination = new FileOutputStream(backupDB).getChannel();
                    // transferFrom copies from position 0 up to the source size in one call.
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                }
            }

            // Runs after either copy path; the file name it looks for depends on the counter just
            // increased.
            shareViaEmail();
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Builds an ACTION_SEND intent with fixed recipients, subject and body, and attaches the most
     * recent export, whose name comes from the current dbname counter. On success, or when the
     * attachment is missing, it finishes this activity.
     */
    private void shareViaEmail() {
        /** Creating a composer object and passing the values to it*/
        try {
            // Two fixed recipient addresses go in EXTRA_EMAIL.
            String[] recipients = {"support@mail.example", "helpdesk@mail.example"};
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, recipients);
            i.putExtra(Intent.EXTRA_SUBJECT, "Gửi data cho admin - ");
            i.putExtra(Intent.EXTRA_TEXT, "Xuất Database Apollo DMS(DH)");

            Uri uri;

            // The name must match the one export just wrote, which holds because export increases
            // the counter before writing and this reads it after.
            String shareFilename = "dmsapollo_"+ SettingsMy.getParam("dbname") +".db";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the Uri is looked up through Utils.getUriFromDocument using only the
                // file name.
                uri = Utils.getUriFromDocument(shareFilename, getBaseContext());
            } else {
                String imagePath = Environment.getExternalStorageDirectory() + "/ApolloDMSDH/Database/" + shareFilename;

                File file = new File(imagePath);
                // Before API 29 the file is shared through the FileProvider authority, which must
                // be declared for that folder.
                if (file.exists() && file.canRead()) {
                    uri = FileProvider.getUriForFile(LoginPageActivity.this,
                            "com.evroro.dmsapollodh.imageprovider", file);
                } else {
                    Toast.makeText(LoginPageActivity.this, "Attachment Error", Toast.LENGTH_SHORT).show();
                    // A missing or unreadable export closes the login screen as well as showing
                    // the toast.
                    finish();
                    return;
                }
            }


            // The read grant lets the receiving app open the content Uri without holding storage
            // permission itself.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The MIME type is asked of the ContentResolver for the chosen Uri.
            i.setDataAndType(uri, getContentResolver().getType(uri));
            i.putExtra(Intent.EXTRA_STREAM, uri);
            /** Sending the email to the desired email id*/
            try {
                // The activity finishes right after handing off, so the user does not come back to
                // the login screen.
                startActivity(i);

                finish();
            } catch (android.content.ActivityNotFoundException ex) {
                // Reached when no app can handle ACTION_SEND; the activity stays open in that
                // case.
                Toast.makeText(LoginPageActivity.this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            /** If any exception comes while sending mail,
             * then the control comes here and the error message is printed*/
            System.out.println("is exception raises during sending mail" + e);
        }
    }

    /**
     * Callback that receives one Location per call through handleNewLocation.
     */
    public interface LocationCallback {
        void handleNewLocation(Location location);
    }

    /**
     * Unregisters the FCM receiver to match the registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    /**
     * Registers the FCM receiver for REGISTRATION_COMPLETE through LocalBroadcastManager; initFCM
     * in onCreate has already created it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(SettingsMy.REGISTRATION_COMPLETE));

    }

    /**
     * Cancels only login requests tagged login_dialog_requests; version-check and token requests
     * remain in the queue.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getInstance().cancelPendingRequests("login_dialog_requests");

    }

    /**
     * Clears the keep-screen-on flag that onCreate added to the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
