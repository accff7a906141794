/*
 * Runs the store-photo step of a customer visit. It loads today's photo rows for this customer,
 * user and company from the local SQLite database, lets the user capture up to four photos per
 * shoot type, and records whether the shop is closed, with a reason and a note. Saved images and
 * new captures share one list, and a shoot-type spinner filters it into the list the RecyclerView
 * shows. The save button checks GPS, time settings, distance and photo coverage, then goes through
 * getLocationCheckDistance to deleteOulet and insertOulet, which rebuild today's unsynced rows. A
 * closed shop then gets a checkout row in LocationTracking, while an open shop moves to the next
 * visit step in MainActivity. Several fields are static and shared by every instance, including
 * the reason code and the selected shoot id and type that tag each new capture.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.CustomerDistance;
import com.evroro.dmsapollodh.entities.Image;
import com.evroro.dmsapollodh.entities.Reason;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.entities.TypeOfShoots;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.ImageInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.Camera;
import com.evroro.dmsapollodh.utils.ImageUtils;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.adapter.ImageRecycleviewAdapter;
import com.evroro.dmsapollodh.ux.dialog.FullImageDialog;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncOrderDialog;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImageShopFragment extends Fragment {
    /**
     * Request code handed to the Camera builder in takepicture; onActivityResult matches it and
     * reads the captured file through the camera field.
     */
    private final int REQUEST_CAMERA = 123;
    /**
     * Request code for the system delete confirmation that createDeleteRequest starts on Android
     * 11 and later; an OK result removes selectedDeleteImage from the lists.
     */
    private final  int REQUEST_DELETE_IMAGE = 124;
    private TextView txtWarn;
    private EditText edtNote;
    private CheckBox checkBoxClose;
    private  ImageView imgChooseImage;
    private  Camera camera;
    private RecyclerView recyclerViewImage;
    public  AppCompatSpinner spinnerImage;
    private  Button btnSave;
    /**
     * list holds today's images of every shoot type whose file exists, plus new captures, and is
     * what insertOulet writes. listImageDisplay is the part of list for the selected shoot type
     * and backs the adapter. listImageDb holds every row loaded for today, whether or not its file
     * exists.
     */
    private List<Image> list,listImageDisplay,listImageDb ;
    /**
     * These static fields are copied from the saved visit data by setData and shared by every
     * instance; insertCheck writes cpnyCode and sessionNbr into the checkout row.
     */
    public static String sessionNbr;
    public static String cpnyCode;
    public static String name;
    public static String custCode;
    public static String custClassCode;
    /**
     * Code of the selected reason, written into every OutletPicsTracking row. Because it is
     * static, it keeps its value across fragment instances until insertCheck clears it after a
     * checkout.
     */
    public static  String reasonCode ="";
    /**
     * Shoot id and type of the spinner's current item, set in getTypeOfShoot's listener.
     * onActivityResult tags each new capture with them, and getImage puts type into the file name.
     */
    private static String id;
    private static String type;
    private  ImageRecycleviewAdapter adapter;
    private Customer customer;
    private User user;
    private  SQLiteDatabase database;
    private SaveData saveData;
    /**
     * "1" when the shop is marked closed and "0" when it is open, set first from the saved rows
     * and then by the checkbox. It chooses the save branch and is stored as IsClose. It holds the
     * empty string only until eventCheckbox runs.
     */
    private String checkcancel ="";
    private AppCompatSpinner spinnerReason;
    public List<Reason> reasonList;
    private ArrayAdapter<Reason> arrayAdapter;
    private  List<TypeOfShoots> listTypeOfShoots;
    private boolean isSave =false;
    /**
     * Last location read in this fragment, 0.0 until a reading succeeds. It is refreshed before
     * each capture, before the rows are written and before the checkout.
     */
    private double lat=0.0,lng=0.0,accuracy=0.0;
    /**
     * Image folder from ImageUtils.getFolderImages, set in initView. Stored image paths are built
     * as storage, a slash and the file name.
     */
    private String storage="";
    /**
     * Image waiting for the system delete confirmation. It is kept in a field because the answer
     * arrives later, in onActivityResult.
     */
    private Image selectedDeleteImage;

    /**
     * The customer goes into the arguments Bundle, so a fragment the system recreates reads it
     * back in onCreate.
     */
    public static ImageShopFragment newInstance(Customer customer) {

        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        ImageShopFragment fragment = new ImageShopFragment();
        fragment.setArguments(args);
        return fragment;
    }
    public ImageShopFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments Bundle is set only through newInstance, so a fragment created with the
        // bare constructor has no Bundle here and this line throws.
        customer = (Customer) getArguments().getSerializable("customer");
        // Both values come from SettingsMy: saveData holds the visit in progress, which setData
        // reads, and user supplies the UserCode for every query and insert.
        saveData= SettingsMy.getSaveData();
        user= SettingsMy.getActiveUser();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be MainActivity, because its toolbar, step indicator and back control are
        // changed directly. The back control returns to the sale screen through
        // onSaleSelected("0").
        View view = inflater.inflate(R.layout.fragment_image_shop, container, false);
        ((MainActivity) getActivity()).txtTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).txtTitle.setText("Chụp hình cửa hàng");
        ((MainActivity) getActivity()).icon_home.setVisibility(View.GONE);
        ((MainActivity) getActivity()).bottomBar.setVisibility(View.GONE);
        ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).viewStep.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).step.setText("1");
        ((MainActivity) getActivity()).navigationBack.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).layout_back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                ((MainActivity) getActivity()).onSaleSelected("0");
            }
        });
        // initView must run first, because it opens the database and creates the lists and
        // spinners that the later calls fill. getReason must run before eventCheckbox, because
        // CheckCancel selects the saved reason by searching reasonList.
        initView(view);

        setData();
        // This runs on every view creation, so the CheckinTime value is rewritten each time this
        // screen is rebuilt.
        saveCurrentDate();
        getReason();
        loadImageFromDB();
        getTypeOfShoot();
        eventCheckbox();
        // listImageDisplay is still empty at this point, because the shoot-type spinner reports
        // its first selection only after layout, so the add-photo button starts visible.
        checkEmpty(listImageDisplay);
        eventSave();
        eventTakePicture();
        return view;
    }

    /**
     * Checks a save in a fixed order. GPS must be on first. A closed shop then also needs
     * automatic time, a network connection where distance rules apply, and the end of the checkout
     * wait. Photo coverage by shoot type is checked last. Each passing path ends either in
     * getLocationCheckDistance, which writes the rows, or, when offline capture is allowed, in
     * moving on without the photos.
     */
    private void eventSave() {
        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if( Utils.onOffGps(getActivity())){
                    if(checkcancel.equalsIgnoreCase("1")){
                        // Automatic time is required only when closing the shop; the open-shop
                        // branch skips this check and the checkout wait.
                        if(Utils.isTimeAutomatic(getActivity())){
                            CustomerDistance customerDistance = checkCustomerDistance(customer);
                            // A network connection is required when the customer's distance check
                            // is on, or when its Distance is exactly the string "200" even with
                            // the check off. With the defaults from checkCustomerDistance, "0" and
                            // "0", neither case holds and no network is needed.
                            if(customerDistance.getIsDistance().equalsIgnoreCase("1") || customerDistance.getDistance().equalsIgnoreCase("200")){
                                if(!Utils.checkNetwork(getContext())){
                                    WarnDialog.newInstance("Không có kết nối internet","Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", new PopupInterface() {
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
                                    }).show(getFragmentManager(), "WarnDialog");
                                    return;
                                }
                            }
                            if(customerDistance.getIsDistance().equalsIgnoreCase("1")){
                                // lat and lng hold the last location read in this fragment, so
                                // before any capture or save they are still 0.0.
                                double distance = Utils.distance(lat, lng, customer.getLat(), customer.getLng());
                                if(distance>Double.parseDouble(customerDistance.getDistance())){
                                    WarnDialog.newInstance("Thông báo","Vị trí hiện tại không chính xác, vui lòng tiến lại gần shop để checkin", new PopupInterface() {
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
                                    }).show(getFragmentManager(), "WarnDialog");
                                }
                            }
                            // A checkout time above 0 sets a minimum stay. A negative result means
                            // seconds still to wait, shown as a positive number: -45 shows 45.
                            // If the check throws, a toast is shown and the save continues.
                            int checkoutTime = Utils.getCheckoutTime(getActivity());
                            if(checkoutTime>0) {
                                try {
                                    long seconds = SettingsMy.checkTimeCheckout(checkoutTime);
                                    if(seconds<0){
                                        WarnDialog.newInstance("Thông báo","Vui lòng đợi "+Math.abs(seconds)+" giây để checkout", new PopupInterface() {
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
                                        }).show(getFragmentManager(), "WarnDialog");

                                        return;
                                    }
                                } catch (Exception exception) {
                                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, exception.getMessage(), MsgUtils.ToastLength.SHORT);
                                }
                            }
                            // This counts the distinct type ids in list, whatever their order:
                            // ids A,A,B and A,B,A both give 2.
                            if (!list.isEmpty() ) {
                                int dem = 0;
                                List<String> types = new ArrayList<>();
                                for (int i = 0; i < list.size(); i++) {
                                    // Images with an empty id do not count toward the number of
                                    // types.
                                    if(!list.get(i).getId().equalsIgnoreCase("")){
                                        if(!types.contains(list.get(i).getId())){
                                            types.add(list.get(i).getId());
                                            dem ++;
                                        }
                                    }
                                }
                                // Saving goes ahead only when the counted types reach the number
                                // of configured shoot types. Example: with 3 types, images of
                                // A,B,C give 3 and pass, while A,B,A gives 2 and is refused.
                                if(dem >= listTypeOfShoots.size()){
                                    // Reason CL00 needs a non-blank note. A note made only of
                                    // spaces trims to empty, which shows txtWarn and stops the
                                    // save.
                                    if(reasonCode.equalsIgnoreCase("CL00") && edtNote.getText().toString().trim().equalsIgnoreCase("")){
                                        txtWarn.setVisibility(View.VISIBLE);
                                        return;
                                    }else {
                                        txtWarn.setVisibility(View.GONE);
                                    }
                                    getLocationCheckDistance();
                                }else {
                                    // This branch applies when offline capture is allowed and the
                                    // customer's type differs from Utils.getMon(). The lists are
                                    // cleared before saving, so deleteOulet removes today's
                                    // unsynced rows and insertOulet, seeing an empty list, writes
                                    // only the single closed-shop row. The partial captures are
                                    // not stored.
                                    if(Utils.isTakePhotoOffline(getActivity())){
                                        if(!customer.getType().equalsIgnoreCase(Utils.getMon())){
                                            list.clear();
                                            listImageDisplay.clear();
                                            listImageDb.clear();
                                            getLocationCheckDistance();
                                            return;
                                        }else {
                                            MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                            return;
                                        }
                                    }else {
                                        MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                        return;
                                    }
                                }
                            }else {
                                // With no images at all, the same rule applies. A customer of the
                                // Utils.getMon() type is refused, and so is any save when offline
                                // capture is not allowed. Otherwise the empty save writes the
                                // closed-shop row.
                                if(Utils.isTakePhotoOffline(getActivity())){
                                    if(customer.getType().equalsIgnoreCase(Utils.getMon())){
                                        MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                        return;
                                    }else {
                                        getLocationCheckDistance();
                                        return;
                                    }
                                }else {
                                    MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                    return;
                                }
                            }
                        }else {
                            WarnDialog.newInstance("Thiết lập múi giờ hệ thống sai", getString(R.string.CheckTimeAuto), new PopupInterface() {
                                @Override
                                public void successDialog() {
                                }

                                @Override
                                public void warnDialog() {
                                    // This button opens the system date and time settings. Request
                                    // code 0 has no case in onActivityResult.
                                    startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                                }

                                @Override
                                public void yesOption() {

                                }

                                @Override
                                public void noOption() {

                                }
                            }).show(getFragmentManager(), "WarnDialog");
                            return;
                        }
                    }else{
                        // For an open shop, no time, network or checkout-wait checks run here.
                        // getLocationCheckDistance still applies the network and distance rules
                        // before writing.
                        if (!list.isEmpty()) {
                            int dem = 0;
                            List<String> types = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                if(!list.get(i).getId().equalsIgnoreCase("")){
                                    if(!types.contains(list.get(i).getId())){
                                        types.add(list.get(i).getId());
                                        dem ++;
                                    }
                                }
                            }
                            // Full coverage of the shoot types is the only open-shop path that
                            // writes OutletPicsTracking rows.
                            if(dem >= listTypeOfShoots.size()){
                                getLocationCheckDistance();
                            }else {
                                // Partial coverage is accepted when offline capture is allowed and
                                // the customer's type is not Utils.getMon(). In that case nothing
                                // is written: the lists are cleared, the flow moves to
                                // onDisplayImageSelected, and the rows already in the table stay
                                // as they are.
                                if(Utils.isTakePhotoOffline(getActivity())){
                                    if(!customer.getType().equalsIgnoreCase(Utils.getMon())){
                                        // With sync on check-in, the lists are cleared and
                                        // navigation happens only in onSyncSuccess. onSyncFail
                                        // does nothing, so the user stays on this screen with the
                                        // lists intact.
                                        if(Utils.isSyncCheckin(getActivity())){
                                            ProgressSyncOrderDialog.newInstance(new SyncInterface() {
                                                @Override
                                                public void onSyncSuccess() {
                                                    list.clear();
                                                    listImageDisplay.clear();
                                                    listImageDb.clear();
                                                    ((MainActivity) getActivity()).onDisplayImageSelected(customer, "next");
                                                }

                                                @Override
                                                public void onSyncFail() {

                                                }
                                            }, getActivity(),customer).show(getFragmentManager(),"ProgressSyncDialog");
                                        }else {
                                            list.clear();
                                            listImageDisplay.clear();
                                            listImageDb.clear();
                                            ((MainActivity) getActivity()).onDisplayImageSelected(customer, "next");
                                        }
                                        return;
                                    }else {
                                        MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                        return;
                                    }
                                }else {
                                    MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                    return;
                                }
                            }
                        }else {
                            // An open shop with no images follows the same rule, but moves on
                            // through checkNextStep instead of onDisplayImageSelected.
                            if(Utils.isTakePhotoOffline(getActivity())){
                                if(!customer.getType().equalsIgnoreCase(Utils.getMon())){
                                    if(Utils.isSyncCheckin(getActivity())){
                                        ProgressSyncOrderDialog.newInstance(new SyncInterface() {
                                            @Override
                                            public void onSyncSuccess() {
                                                list.clear();
                                                listImageDisplay.clear();
                                                listImageDb.clear();
                                                ((MainActivity) getActivity()).checkNextStep(customer, "next");
                                            }

                                            @Override
                                            public void onSyncFail() {

                                            }
                                        }, getActivity(),customer).show(getFragmentManager(),"ProgressSyncDialog");
                                    }else {
                                        list.clear();
                                        listImageDisplay.clear();
                                        listImageDb.clear();
                                        ((MainActivity) getActivity()).checkNextStep(customer, "next");
                                    }
                                    return;
                                }else {
                                    MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                    return;
                                }
                            }else {
                                MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục",MsgUtils.ToastLength.SHORT);
                                return;
                            }
                        }
                    }
                }else {
                    // With GPS off, no other check runs and only the GPS error dialog from Utils
                    // is shown.
                    Utils.showDialogErrorGPS(getActivity());
                }
            }
        });
    }
    /**
     * Fills reasonList from the query kept in the GetReason string resource and binds it to the
     * reason spinner. A failure is only logged, so the spinner may end up bound to a partial or
     * empty list.
     */
    public void  getReason() {
        try {
            database.beginTransactionNonExclusive();
            Cursor cursor = database.rawQuery(getString(R.string.GetReason), null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Reason reason = new Reason();
                reason.setCode(cursor.getString(cursor.getColumnIndexOrThrow("Code")));
                reason.setDescr(cursor.getString(cursor.getColumnIndexOrThrow("Descr")));
                reason.setType(cursor.getString(cursor.getColumnIndexOrThrow("Type")));
                reasonList.add(reason);
            }
            database.setTransactionSuccessful();
            cursor.close();
        }
        catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            database.endTransaction();
        }
        arrayAdapter = new ArrayAdapter<Reason>(getActivity(), android.R.layout.simple_dropdown_item_1line, reasonList);
        spinnerReason.setAdapter(arrayAdapter);
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The code goes into the static reasonCode, which insertOulet writes into every
                // row and eventSave compares with CL00.
                reasonCode = ((Reason) adapterView.getItemAtPosition(position)).getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    /**
     * Sets the starting closed state from today's saved rows. After that, the checkbox keeps
     * checkcancel and the visibility of the reason spinner in step with each other.
     */
    private void eventCheckbox() {
        if(CheckCancel()){
            checkcancel = "1";
            checkBoxClose.setChecked(true);
            spinnerReason.setVisibility(View.VISIBLE);
        }else {
            checkcancel = "0";
            checkBoxClose.setChecked(false);
            spinnerReason.setVisibility(View.GONE);
        }
        checkBoxClose.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                checkcancel = "1";
                spinnerReason.setVisibility(View.VISIBLE);
            }else {
                checkcancel = "0";
                spinnerReason.setVisibility(View.GONE);
            }
        });

    }
    /**
     * Reads today's rows for this customer, user and company joined to Reason, and restores the
     * note and the reason selection as it goes. It returns true only if IsClose in the last row
     * read equals "1", ignoring case.
     */
    private boolean CheckCancel(){
        String iscancel = "";
        String note = "";
        try {
            // The inner join drops rows whose ReasonCode matches no Reason row, so such rows are
            // not seen here and cannot mark the shop closed.
            Cursor cursor = database.rawQuery("SELECT ol.IsClose,ol.Note,rs.Code,rs.Descr,rs.Type FROM OutletPicsTracking ol inner join Reason rs on ol.ReasonCode = rs.Code WHERE ol.CustCode = ? AND ol.UserCode = ? AND ol.CpnyCode = ? AND strftime('%Y-%m-%d', ol.VisitDate) = ?",
                    new String[]{String.valueOf(customer.getCode()), String.valueOf(user.getUserCode()), String.valueOf(customer.getCpnyCode()), String.valueOf(Utils.getCurrentDay())});
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Reason reason = new Reason();
                iscancel = cursor.getString(cursor.getColumnIndexOrThrow("IsClose"));
                note= cursor.getString(cursor.getColumnIndexOrThrow("Note"));
                reason.setCode(cursor.getString(cursor.getColumnIndexOrThrow("Code")));
                reason.setDescr(cursor.getString(cursor.getColumnIndexOrThrow("Descr")));
                reason.setType(cursor.getString(cursor.getColumnIndexOrThrow("Type")));
                // An empty note leaves the field unchanged, so the last row that has a note
                // decides the text.
                if(!note.equalsIgnoreCase("")) {
                    edtNote.setText(note);
                }
                // The reason whose code matches, ignoring case, becomes the selection. A code
                // absent from reasonList leaves the selection unchanged.
                for(int j = 0; j<reasonList.size(); j++){
                    if(reason.getCode().equalsIgnoreCase(reasonList.get(j).getCode())){
                        spinnerReason.setSelection(j);
                    }
                }
            }
            cursor.close();
        }catch (Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        if(iscancel.equalsIgnoreCase("1")){
            return true;
        }else {
            return false;
        }
    }
    /**
     * Loads today's rows into listImageDb, looking up each shoot type with getType. Only the rows
     * whose file Utils.isFilePresent finds are then copied into list. The note field ends up
     * holding the last row's note.
     */
    private  void loadImageFromDB(){
        try {
            // This read uses an exclusive transaction, and the transaction getType opens for each
            // row is nested inside it.
            database.beginTransaction();
            Cursor cursor = database.rawQuery("SELECT ImageName, TypeOfShootID, SessionTime, IsSync, Note FROM OutletPicsTracking WHERE CustCode = ? AND UserCode = ? AND CpnyCode = ? AND strftime('%Y-%m-%d', VisitDate) = ?",
                    new String[]{String.valueOf(customer.getCode()), String.valueOf(user.getUserCode()), String.valueOf(customer.getCpnyCode()), String.valueOf(Utils.getCurrentDay())});
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String imageName = cursor.getString(cursor.getColumnIndexOrThrow("ImageName"));
                String typeofshoot = cursor.getString(cursor.getColumnIndexOrThrow("TypeOfShootID"));
                String type = getType(typeofshoot);
                String sessionTime= cursor.getString(cursor.getColumnIndexOrThrow("SessionTime"));
                String isSynceImage = cursor.getString(cursor.getColumnIndexOrThrow("IsSync"));
                String note = cursor.getString(cursor.getColumnIndexOrThrow("Note"));

                edtNote.setText(note);
                // Each row is inserted at its cursor position, and the last argument numbers the
                // rows from 1, so the third row gets 3. The path is storage, a slash and the file
                // name.
                listImageDb.add(i, new Image(typeofshoot, type, imageName, storage + "/" +imageName, sessionTime,isSynceImage, i+1));
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        if(listImageDb.size()>0) {
            for (Image image : listImageDb) {
                if (Utils.isFilePresent(image.getImagePath(), image.getImageName(),getContext())) {
                    list.add(image);
                }
            }
        }
    }
    /**
     * Hides the add-photo button at exactly four images and shows it for any other count;
     * eventTakePicture also refuses a fifth image.
     */
    private void checkEmpty(List<Image> list){
        if(list.size() ==4){
            imgChooseImage.setVisibility(View.GONE);
        }else {
            imgChooseImage.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Returns the Type of the given shoot id from the GetType resource query, with the quoted id
     * filled into its format argument. The last matching row wins, and an unknown id gives an
     * empty string.
     */
    private String getType(String id) {
        String shootType = "";
        Cursor cursor;
        try {
            database.beginTransaction();
            cursor = database.rawQuery(String.format(getString(R.string.GetType),"'" + id + "'"), null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                shootType = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
            }
            database.setTransactionSuccessful();
            cursor.close();

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        return shootType;
    }
    /**
     * Fills listTypeOfShoots and binds it to the image spinner. Its size is also the number of
     * distinct types a full save needs.
     */
    private void getTypeOfShoot() {
        Cursor cursor;
        try {
                database.beginTransaction();
                cursor = database.rawQuery(getString(R.string.GetTypeofShoot), null);
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String descr = cursor.getString(cursor.getColumnIndexOrThrow("Descr"));
                    String type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                    listTypeOfShoots.add(i, new TypeOfShoots(descr,type,id));
                }
                database.setTransactionSuccessful();
                cursor.close();

        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line,listTypeOfShoots);
        // The listener is attached before the adapter, so the spinner's first selection also
        // reaches getImageTypeofShoots and fills the grid for the first type.
        spinnerImage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The static id and type are read again when a camera result arrives, so a capture
                // is tagged with whichever type is selected at that moment.
                id = ((TypeOfShoots) adapterView.getItemAtPosition(position)).getId();
                type= ((TypeOfShoots) adapterView.getItemAtPosition(position)).getType();
                getImageTypeofShoots(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerImage.setAdapter(arrayAdapter);
    }
    /**
     * Rebuilds listImageDisplay from list by case-insensitive type match and binds a new adapter
     * to it. Synced images, whose IsSync is "true", cannot be deleted or retaken, either from the
     * grid or from the full-size dialog.
     */
    private  void getImageTypeofShoots(String type){
        listImageDisplay.clear();
        for(Image image : list){
            if(image.getType().equalsIgnoreCase(type)){
                listImageDisplay.add(image);
            }
        }
        // A new adapter is created on each type change, so the notifyDataSetChanged call in
        // onActivityResult refreshes the adapter bound to the current listImageDisplay.
        adapter = new ImageRecycleviewAdapter(getActivity(), listImageDisplay , new ImageInterface() {

            @Override
            public void onImageSelected(Image object) {
                FullImageDialog.newInstance(object, new ImageInterface() {
                    @Override
                    public void onImageSelected(Image object) {
                        // Retaking an unsynced image deletes it first, then asks for the camera to
                        // take a replacement.
                        if(object.getIsSync().equalsIgnoreCase("true")){
                            MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Hình ảnh này đã được đồng bộ rồi",MsgUtils.ToastLength.SHORT);
                        }else {
                            deleteImage(object);
                            requestPermission();
                        }
                    }

                    @Override
                    public void onImageDelete(Image object) {
                        if(object.getIsSync().equalsIgnoreCase("true")){
                            MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Hình ảnh này đã được đồng bộ rồi",MsgUtils.ToastLength.SHORT);
                        }else {
                            deleteImage(object);
                        }
                    }
                }).show(getFragmentManager(), "FullImageDialog");

            }


            @Override
            public void onImageDelete(Image object) {
                if(object.getIsSync().equalsIgnoreCase("true")){
                    MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Hình ảnh này đã được đồng bộ rồi",MsgUtils.ToastLength.SHORT);
                }else {
                    deleteImage(object);
                }
            }
        });
        recyclerViewImage.setAdapter(adapter);
        checkEmpty(listImageDisplay);
    }
    private void eventTakePicture() {
        imgChooseImage.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View view) {
                // A fifth image of the selected type is refused, because more than three, that is
                // four, are already shown.
                if(listImageDisplay.size()>3){
                    MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE, "Tối đa chụp 4 tấm",MsgUtils.ToastLength.SHORT);
                }else {
                    requestPermission();
                }

            }
        });
    }
    /**
     * Any missing permission is requested with code 122, which onRequestPermissionsResult answers
     * by opening the camera when the grants allow it. The camera opens only when a location fix is
     * available, and that fix is stored for the new image.
     */
    private void requestPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED||
                (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ) {

            requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    122);

        } else {
            takePictureAtFix();
           }
    }

    /** Opens the camera only when a location fix is available, and keeps that fix for the new image. */
    private void takePictureAtFix() {
        if(MainActivity.googleService.getLocation()){
            lat = GlobaDataHolder.lat;
            lng = GlobaDataHolder.lng;
            accuracy = GlobaDataHolder.accuracy;
            takepicture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 122 is handled here. Code 10 from the location checks has no branch. The
        // camera needs its own grant and a location one; shared storage needs one only before
        // Android 10, and from Android 13 the system never grants it.
        if (requestCode == 122
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            takePictureAtFix();
        }
    }

    /**
     * Builds a Camera that captures into the pics directory, scales the image to height 400 and
     * rotates it by its metadata, then hands it to MainActivity; the result comes back with
     * REQUEST_CAMERA. If building throws, the stack trace is printed and the camera field keeps
     * its previous value.
     */
    private void takepicture() {
        try {
            camera = new Camera.Builder()
                    .resetToCorrectOrientation(true)// it will rotate the camera bitmap to the correct orientation from meta data
                    .setTakePhotoRequestCode(REQUEST_CAMERA)
                    .setDirectory("pics")// directory name for camera image captured
                    .setImageHeight(400)// height of the image
                    .setName("_" + Utils.convertDateString(new Date()))// image name
                    .setImageFormat("jpg") // saved file image format
                    .build(this);// pass instance of activity/fragment from where camera intent needs to be fired
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((MainActivity) getActivity()).setCamera(camera);
    }

    /**
     * Copies the saved visit fields into the static fields; these values come from saveData, not
     * from the customer argument.
     */
    private void setData() {
        custCode = saveData.getCuscode();
        sessionNbr = saveData.getSessionNbr();
        cpnyCode = saveData.getCpnyCode();
        name = saveData.getName();
        custClassCode = saveData.getCustClassCode();
    }
    /**
     * This uses replace semantics. Today's rows for this customer, user and company that are not
     * synced yet are deleted, then rebuilt from list by insertOulet; synced rows stay as they are.
     * insertOulet still runs if the delete throws.
     */
    private  void deleteOulet(){
        try {
            database.beginTransactionNonExclusive();
            // VisitDate is compared by its yyyy-mm-dd date part, so rows from any time of the same
            // day match, provided Utils.getCurrentDay() returns that same form.
            database.delete("OutletPicsTracking","CpnyCode = ? AND UserCode = ? AND CustCode = ? AND strftime('%Y-%m-%d', VisitDate) = ? AND IsSync = 'false'",
                    new String[]{String.valueOf(customer.getCpnyCode()), String.valueOf(user.getUserCode()), String.valueOf(customer.getCode()), String.valueOf(Utils.getCurrentDay())});
            database.setTransactionSuccessful();
        }
        catch (Exception Ex){
            Toast.makeText(getActivity(), Ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        finally {
            database.endTransaction();
        }
        insertOulet();
    }
    /**
     * Writes one row per image with a non-empty name, except synced images, whose rows
     * deleteOulet kept and which count as stored. Every row shares the same IsClose, ReasonCode and
     * Note. With no images, a row is written only for a closed shop. An open shop with no images
     * inserts nothing, and check stays 0.
     */
    private void insertOulet(){
        // check counts the rows inserted plus the synced rows kept, and the rest of the method
        // branches on it.
        int check = 0;
        try {
            database.beginTransactionNonExclusive();
            if(!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    if("true".equalsIgnoreCase(list.get(i).getIsSync())) {
                        check+=1;
                    } else if(!list.get(i).getImageName().equalsIgnoreCase("")) {
                        ContentValues cv = new ContentValues();
                        cv.put("CpnyCode", customer.getCpnyCode());
                        cv.put("UserCode", user.getUserCode());
                        cv.put("CustCode", customer.getCode());
                        // VisitDate is Utils.getDay() at save time, while SessionTime keeps each
                        // image's own capture time.
                        cv.put("VisitDate", Utils.getDay());
                        cv.put("TypeOfShootID", list.get(i).getId());
                        cv.put("ImageName", list.get(i).getImageName());
                        cv.put("SessionTime", list.get(i).getSessionTime());
                        cv.put("IsClose", checkcancel);
                        cv.put("ReasonCode", reasonCode);
                        cv.put("Note", edtNote.getText().toString().trim());
                        cv.put("Status", "N");
                        cv.put("IsSync", "false");
                        cv.put("IsSyncImage", "false");
                        long id = database.insert("OutletPicsTracking", null, cv);
                        if (id != -1) {
                            check+=1;
                            Log.i("kqua", "Newly inserted OutletPicsTracking row id: " + id);
                        }
                    }
                }
            }else {
                // shop closed without photos: store a single row holding the reason
                if(checkcancel.equalsIgnoreCase("1")){
                    ContentValues cv = new ContentValues();
                    cv.put("CpnyCode",  customer.getCpnyCode());
                    cv.put("UserCode", user.getUserCode());
                    cv.put("CustCode", customer.getCode());
                    cv.put("VisitDate", Utils.getDay());
                    cv.put("TypeOfShootID", "");
                    cv.put("ImageName", "");
                    cv.put("SessionTime", Utils.getDay());
                    cv.put("IsClose", checkcancel);
                    cv.put("ReasonCode", reasonCode);
                    cv.put("Note", edtNote.getText().toString().trim());
                    cv.put("Status", "N");
                    cv.put("IsSync", "false");
                    // This row has no image and is stored with IsSyncImage "true", while image
                    // rows start at "false".
                    cv.put("IsSyncImage", "true");
                    long id = database.insert("OutletPicsTracking", null, cv);
                   if(id!=-1){
                       check+=1;
                       Log.i("kqua", "Newly inserted OutletPicsTracking row id: " + id);
                   }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception Ex) {
            Toast.makeText(getActivity(), Ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // At least one row must have been inserted or kept. A closed shop then goes on to record
        // a checkout, while an open shop syncs or moves to the next step.
        if(check>0){
            if(checkcancel.equalsIgnoreCase("1")){
                list.clear();
                listImageDisplay.clear();
                listImageDb.clear();
                checkout();
            }else {
                if(Utils.isSyncCheckin(getActivity())){
                    ProgressSyncOrderDialog.newInstance(new SyncInterface() {
                        @Override
                        public void onSyncSuccess() {
                            list.clear();
                            listImageDisplay.clear();
                            listImageDb.clear();
                            ((MainActivity) getActivity()).checkNextStep(customer, "next");
                        }

                        @Override
                        public void onSyncFail() {

                        }
                    }, getActivity(),customer).show(getFragmentManager(),"ProgressSyncDialog");
                }else {
                    list.clear();
                    listImageDisplay.clear();
                    listImageDb.clear();
                    ((MainActivity) getActivity()).checkNextStep(customer, "next");
                }
            }
        }else {
            MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Lỗi khi thêm dữ liệu, vui lòng thử lại",MsgUtils.ToastLength.SHORT);
        }
    }
    /**
     * Reads a new location, applies the network and distance rules of eventSave to it again, and
     * only then calls deleteOulet to write the rows. Without a location grant it requests code 10
     * and ends. When no location can be read, nothing happens and no message is shown.
     */
    private  void getLocationCheckDistance(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET},10);
        }else{
            if(MainActivity.googleService.getLocation()){
                lat = GlobaDataHolder.lat;
                lng = GlobaDataHolder.lng;
                accuracy = GlobaDataHolder.accuracy;
                CustomerDistance customerDistance  = checkCustomerDistance(customer);
                // Example: a CustomerDistance row with IsDistance "1" and Distance "150" needs a
                // network connection and refuses a position farther than 150 by Utils.distance. A
                // row with IsDistance "0" and Distance "200" needs a network connection but checks
                // no distance.
                if(customerDistance.getIsDistance().equalsIgnoreCase("1") || customerDistance.getDistance().equalsIgnoreCase("200")){
                    if(!Utils.checkNetwork(getContext())){
                        WarnDialog.newInstance("Không có kết nối internet","Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", new PopupInterface() {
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
                        }).show(getFragmentManager(), "WarnDialog");
                        return;
                    }
                }
                if(customerDistance.getIsDistance().equalsIgnoreCase("1")){
                    double distance = Utils.distance(lat, lng, customer.getLat(), customer.getLng());
                    if(distance>Double.parseDouble(customerDistance.getDistance())){
                        WarnDialog.newInstance("Thông báo","Vị trí hiện tại không chính xác, vui lòng tiến lại gần shop để checkin", new PopupInterface() {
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
                        }).show(getFragmentManager(), "WarnDialog");
                        return;
                    }
                }
                deleteOulet();
            }
        }
    }
    /**
     * Records the checkout of a closed shop. With a location grant and a successful reading,
     * insertCheck gets the new position. Without a grant, code 10 is requested; without a reading,
     * nothing happens.
     */
    private void checkout(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET}, 10);
        }else {
            if(MainActivity.googleService.getLocation()){
               lat = GlobaDataHolder.lat;
               lng = GlobaDataHolder.lng;
               accuracy = GlobaDataHolder.accuracy;
               insertCheck(lat,lng,accuracy);
            }
        }
    }

    /**
     * Starts from "0" and "0" for this customer and overwrites those values from each
     * CustomerDistance row, so the last row wins. With no row, or when the query throws and is
     * only logged, neither the network rule nor the distance rule applies.
     */
    private CustomerDistance checkCustomerDistance(Customer customer){
        CustomerDistance customerDistance = new CustomerDistance(customer.getCode(),"0","0");
        Cursor cursor;
        try {
            database.beginTransactionNonExclusive();
             cursor = database.rawQuery("select * from CustomerDistance where CustCode = ?", new String[]{String.valueOf(customer.getCode())});
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                customerDistance.setCustCode(cursor.getString(cursor.getColumnIndexOrThrow("CustCode")));
                customerDistance.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("Distance")));
                customerDistance.setIsDistance(cursor.getString(cursor.getColumnIndexOrThrow("IsDistance")));
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception ex) {
            Log.d("project", ex.getMessage());
        }
        finally {
            database.endTransaction();
        }
        return  customerDistance;
    }

    /**
     * Writes one LocationTracking row of Type CO with the battery level, the network status and
     * the given position. On success it clears the saved visit data and reasonCode and returns to
     * the sale screen, after a sync when sync on check-in is on. If the insert fails, nothing
     * further happens.
     */
    public  void insertCheck(double lat, double lng, double accuracy){
        int check = 0;
        try {
            database.beginTransactionNonExclusive();
            ContentValues cv = new ContentValues();
            cv.put("CpnyCode", cpnyCode);
            cv.put("UserCode", user.getUserCode());
            cv.put("CustCode", customer.getCode());
            cv.put("Type", "CO");
            cv.put("SessionNbr", sessionNbr);
            cv.put("SessionTime", Utils.getDay());
            cv.put("BatteryPercent",String.valueOf(Utils.getBatteryPercentage(getActivity())));
            cv.put("NetworkStatus",Utils.checkNetworkStatus(getActivity()));
            cv.put("Lat", lat);
            cv.put("Lng", lng);
            cv.put("Accuracy",accuracy);
            cv.put("Note", "");
            cv.put("IsSync", "false");
            long id = database.insert("LocationTracking", null, cv);
            if (id != -1) {
                check+=1;
                Log.i("kqua", "Newly inserted customer row id: " + id);
            }
            Log.i("kqua", "Newly inserted LocationTracking row id: " + id);
            database.setTransactionSuccessful();
        } catch (Exception Ex) {
            Toast.makeText(getActivity(), Ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        if(check >0){
            if(Utils.isSyncCheckin(getActivity())){
                ProgressSyncOrderDialog.newInstance(new SyncInterface() {
                    @Override
                    public void onSyncSuccess() {
                        // Each saved visit field is replaced with an empty string, so the next
                        // screen finds no visit in progress.
                        SaveData data = new SaveData();
                        data.setLastActivity("");
                        data.setCuscode("");
                        data.setName("");
                        data.setProjectCode("");
                        data.setSessionNbr("");
                        data.setCpnyCode("");
                        data.setProjectType("");
                        data.setCustClassCode("");
                        SettingsMy.setSaveData(data);
                        MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Đóng cửa", MsgUtils.ToastLength.SHORT);
                        reasonCode="";
                        ((MainActivity) getActivity()).onSaleSelected("0");
                    }

                    @Override
                    public void onSyncFail() {

                    }
                }, getActivity(),customer).show(getFragmentManager(),"ProgressSyncDialog");
            }else {
                SaveData data = new SaveData();
                data.setLastActivity("");
                data.setCuscode("");
                data.setName("");
                data.setProjectCode("");
                data.setSessionNbr("");
                data.setCpnyCode("");
                data.setProjectType("");
                data.setCustClassCode("");
                SettingsMy.setSaveData(data);
                MsgUtils.showToast(getActivity(),MsgUtils.TOAST_TYPE_MESSAGE,"Đóng cửa", MsgUtils.ToastLength.SHORT);
                reasonCode="";
                ((MainActivity) getActivity()).onSaleSelected("0");
            }
        }
     }


    private void initView(View view) {
        txtWarn = view.findViewById(R.id.txt_warn);
        txtWarn.setVisibility(View.GONE);
        edtNote = view.findViewById(R.id.edt_note);
        checkBoxClose = view.findViewById(R.id.checkbox_close);
        // The database handle is opened here and used by every query in the fragment, so nothing
        // that reads data may run before initView.
        database = Database.initDatabase(getActivity(),"dmsapollo.db");
        spinnerImage = view.findViewById(R.id.spinner_image);
        spinnerReason = view.findViewById(R.id.spinner_reason);
        reasonList = new ArrayList<>();
        list = new ArrayList<>();
        listImageDb = new ArrayList<>();
        listImageDisplay = new ArrayList<>();
        listTypeOfShoots = new ArrayList<>();
        btnSave = view.findViewById(R.id.btn_save);
        imgChooseImage = view.findViewById(R.id.img_view);
        recyclerViewImage = view.findViewById(R.id.recycleview_image);
        recyclerViewImage.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerViewImage.setLayoutManager(layoutManager);
        recyclerViewImage.setItemAnimator(new DefaultItemAnimator());
        recyclerViewImage.setHasFixedSize(true);
        storage = ImageUtils.getFolderImages(false);
    }

    /**
     * Hides six toolbar actions on this screen. Each id must exist in the host menu, because
     * findItem's result is used without a null check.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_add_customer).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_setting).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_synced).setVisible(false);
    }

    /**
     * Handles the camera result and the delete confirmation; any other code, such as the 0 used
     * for the date settings screen, falls through.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // The path comes from the camera built in takepicture; a null or empty path
                    // drops the result.
                    String cameraBitmapPath = camera.getCameraBitmapPath();
                    if (cameraBitmapPath != null && !cameraBitmapPath.isEmpty()) {
                        // When storage is full, the capture is dropped with a warning and the
                        // camera's temporary file is left in place.
                        if (!Utils.IsThereStorageSpace()) {
                            WarnDialog.newInstance("Thất bại", "Bộ nhớ lưu trữ đã hết, Vui lòng xóa nhưng tập tin không cần thiết để tiếp tục chụp hình.", new PopupInterface() {
                                @Override
                                public void successDialog(){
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
                            }).show(getFragmentManager(), "WarnDialog");
                        } else{
                            // The capture is decoded and written again under the new name into
                            // storage, with the current lat and lng passed along, and then the
                            // camera's temporary file is deleted.
                            String nameImage = getImage(cameraBitmapPath);

                            Bitmap bitmap = BitmapFactory.decodeFile(cameraBitmapPath, new BitmapFactory.Options());

                            ImageUtils.createDirectoryAndSaveFile(getContext(), bitmap, nameImage, storage, lat, lng);

                            // The bitmap is recycled right after saving to free its pixels, so it
                            // must not be used after this point.
                            bitmap.recycle();
                            bitmap = null;
                            File file = new File(cameraBitmapPath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                            // list and listImageDisplay each get their own Image object, linked
                            // only by name, which removeImageFromList matches on. The adapter must
                            // already exist, which is the case once the spinner has made a
                            // selection.
                            list.add(new Image(id, type, nameImage, storage + "/" + nameImage, Utils.getDay(),"false"));
                            listImageDisplay.add(new Image(id, type, nameImage, storage + "/" + nameImage, Utils.getDay(),"false"));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // On Android 11 and later, the image leaves the lists only after the user confirms the
            // system delete request.
            case REQUEST_DELETE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    removeImageFromList(selectedDeleteImage);
                }

                break;
        }

    }

    /**
     * Builds the stored name from the customer code, the type and a 14-digit yyyyMMddHHmmss
     * timestamp, keeping the extension of the captured path. Example: code C01, type A and a path
     * ending in .jpg give C01_A_, then the digits, then .jpg. Two captures of one type in the same
     * second get the same name, and a path with no dot makes substring throw.
     */
    private String getImage(String cameraBitmapPath) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = sdf.format(cal.getTime());
        String ext = cameraBitmapPath.substring(cameraBitmapPath.lastIndexOf("."));
        fileName = customer.getCode() + "_" + type + "_" + fileName.concat(ext);
        return fileName;
    }

    /**
     * On Android 10 and earlier, the file is deleted at once and the lists are updated here. On
     * Android 11 and later, createDeleteRequest returns true after starting the confirmation, and
     * removal waits for REQUEST_DELETE_IMAGE. Example: API 29 removes the image now, while API 30
     * waits.
     */
    private void deleteImage(Image image) {
        selectedDeleteImage = image;
        boolean deleteRequest = createDeleteRequest(image.getImageName(), getContext());

        if (deleteRequest && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            removeImageFromList(image);
        }
    }

    /**
     * Removes the entries whose name matches, ignoring case, from list and listImageDisplay, then
     * resets the add-photo icon and refreshes the grid and the button's visibility.
     */
    private void removeImageFromList(Image image) {
        for (int y = 0; y < list.size(); ++y) {
            final Image model = list.get(y);
            if (image.getImageName().equalsIgnoreCase(model.getImageName())) {
                list.remove(y);
            }
        }
        for (int y = 0; y < listImageDisplay.size(); ++y) {
            final Image model = listImageDisplay.get(y);
            if (image.getImageName().equalsIgnoreCase(model.getImageName())) {
                listImageDisplay.remove(y);
            }
        }
        imgChooseImage.setImageResource(R.drawable.take_picture);
        adapter.notifyDataSetChanged();
        checkEmpty(listImageDisplay);
    }

    /**
     * Returns false only when the system delete request cannot be started. Before Android 11, the
     * file under storage is deleted directly and true is returned whatever the delete reports.
     */
    public boolean createDeleteRequest(String fileName, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            List<Uri> uriList = new ArrayList<>();
            // The MediaStore URIs for the file name come from ImageUtils.getListUriFromFile.
            uriList.addAll(ImageUtils.getListUriFromFile(fileName, context));

            PendingIntent pi = MediaStore.createDeleteRequest(context.getContentResolver(), uriList);

            try {
                // The user's answer arrives in onActivityResult under REQUEST_DELETE_IMAGE.
                startIntentSenderForResult(pi.getIntentSender(), REQUEST_DELETE_IMAGE, new Intent(), 0, 0, 0, null);
            } catch (IntentSender.SendIntentException ignored) {
                return false;
            }
        } else {
            // The path is storage plus the name, the same form used when the image was saved.
            String pathFile = storage + "/" +fileName;
            File file = new File(pathFile);
            file.delete();
        }

        return true;
    }
    //save check time
    void saveCurrentDate(){
        SettingsMy.putParam("CheckinTime",Utils.getDay1());
    }
}
