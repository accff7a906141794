/*
 * Runs the login screen. It fills the email box from saved settings and the password box from the
 * value given to newInstance. It checks that neither box is empty, then passes both texts to
 * LoginDialogInterface.login, but only when the device uses automatic time; otherwise it shows a
 * warning that can open the date settings. The version label shows the app version and, once
 * Firebase answers asynchronously, the installation ID, which is kept in FID and copied to the
 * clipboard on tap. The clear-cache link finds images older than seven days in the app's image
 * folder and deletes them, asking the system first on Android 11 and later.
 */
package com.evroro.dmsapollodh.ux.fragment.login;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evroro.dmsapollodh.MyApplication;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.interfaces.LoginDialogInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LoginFragment extends Fragment {

    public static final String MSG_RESPONSE = "response: %s";
    private TextView txtCopyright;
    private TextView txtVersion;
    private TextView txtClearCache;

    private TextInputLayout loginEmailPhoneWrapper;
    private TextInputLayout loginEmailPasswordWrapper;

    /**
     * Holds the Firebase installation ID once getVersion's task succeeds. It stays empty until
     * then, and the version label copies whatever it holds at the moment of the tap.
     */
    private String FID = "";

    private LoginDialogInterface loginDialogInterface;

    /**
     * Text put into the password box when the view is built; only newInstance sets it.
     */
    private String password = "";

    private enum FormState {
        BASE, REGISTRATION, EMAIL, FORGOTTEN_PASSWORD, CODE
    }

    public LoginFragment() {
    }

    /**
     * The interface and password are plain fields, not arguments. A fragment the system recreates
     * through the empty constructor has an empty password, and takes the interface from its host
     * in onAttach.
     */
    public static LoginFragment newInstance(LoginDialogInterface loginDialogInterface, String password) {
        LoginFragment fragment = new LoginFragment();
        fragment.loginDialogInterface = loginDialogInterface;
        fragment.password = password;
        return fragment;
    }

    /**
     * A host activity that implements LoginDialogInterface replaces the interface given to
     * newInstance; any other host keeps that one, which may be null after recreation.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof LoginDialogInterface) {
            loginDialogInterface = (LoginDialogInterface) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("%s - OnCreateView", this.getClass().getSimpleName());

        View root = inflater.inflate(R.layout.fragment_login, container, false);

        // Sets the mode on the whole activity window, so the layout shrinks above the keyboard for
        // every screen in that activity, not only this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must run before prepareActionButtons, because getVersion uses txtVersion, which is
        // looked up here.
        prepareInputBoxes(root);

        prepareActionButtons(root);

        return root;
    }

    private void prepareInputBoxes(View root) {

        txtCopyright = root.findViewById(R.id.txt_copyright);
        txtVersion = root.findViewById(R.id.txt_version);
        txtClearCache = root.findViewById(R.id.txt_clearCache);

        loginEmailPhoneWrapper = root.findViewById(R.id.login_email_phone_wrapper);
        // getEditText can return null, so each box is guarded before it is prefilled or given a
        // listener.
        EditText phone = loginEmailPhoneWrapper.getEditText();
        if (phone != null) {
            phone.setText(SettingsMy.getUserEmailHint());
        }

        loginEmailPasswordWrapper = root.findViewById(R.id.login_email_password_wrapper);
        EditText password = loginEmailPasswordWrapper.getEditText();
        if (password != null) {
            password.setText(this.password);
            // Returning true consumes the keyboard action after login is tried; any other action
            // id returns false and keeps the default behaviour.
            password.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == 124) {
                    invokeLoginWithEmail();
                    return true;
                } else {
                    return false;
                }
            });
        }

        txtCopyright.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                try {
                    // Any exception from exportData is wrapped and rethrown unchecked from the
                    // click handler, so it is not swallowed.
                    loginDialogInterface.exportData();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });

        txtClearCache.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                clearData();
            }
        });
    }

    private void prepareActionButtons(View root) {

        getVersion();

        Button loginEmailConfirm = root.findViewById(R.id.login_email_confirm);
        loginEmailConfirm.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // When automatic time is off, login is not attempted. Only the dialog's warnDialog
                // callback does anything: it opens the system date settings with request code 0,
                // and the other three callbacks are empty.
                if (Utils.isTimeAutomatic(getActivity()) == true) {
                    invokeLoginWithEmail();
                } else {
                    WarnDialog warnDialog = WarnDialog.newInstance("Thiết lập múi giờ hệ thống sai", getString(R.string.CheckTimeAuto), new PopupInterface() {
                        @Override
                        public void yesOption() {

                        }

                        @Override
                        public void noOption() {

                        }

                        @Override
                        public void successDialog() {

                        }

                        @Override
                        public void warnDialog() {
                            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                        }
                    });
                    warnDialog.show(getFragmentManager(), "WarnDialog");
                }


            }
        });
    }

    /**
     * Reads versionName from the PackageManager; if the lookup fails, the version stays empty and
     * the label reads just "V". The installation ID arrives later through the listener, so the
     * label keeps its layout text until then. For example, version 2.3 with ID abc gives
     * "V2.3(abc)", and the ID is also stored with SettingsMy.saveUserUIID.
     */
    public void getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An effectively final copy, so the anonymous listener can capture it.
        String finalVersion = version;
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    FID = task.getResult();
                    Log.d("Installations", "Installation ID: " + FID);
                    txtVersion.setText(String.format("V%s(%s)", finalVersion, FID));
                    SettingsMy.saveUserUIID(task.getResult());
                } else {
                    Log.e("Installations", "Unable to get Installation ID");
                    txtVersion.setText(String.format("V%s", finalVersion));
                }
            }
        });


        // The clip uses FID as it is when tapped, so it is empty if the Firebase task has not
        // finished or has failed.
        txtVersion.setOnClickListener(view -> {
            ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("", FID);
            cm.setPrimaryClip(clipData);
            Toast.makeText(getActivity(), "Đã sao chép mã ứng dụng DMS!", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Hides the keyboard, checks both boxes, then reads their text. login is skipped if the
     * interface is null, as it is after onDetach.
     */
    private void invokeLoginWithEmail() {
        hideSoftKeyboard();

        if (isRequiredFields(loginEmailPhoneWrapper, loginEmailPasswordWrapper)) {

            String login = "";
            // Shadows the password field, so the value sent is what is typed now, not the prefill.
            String password = "";

            if (loginEmailPhoneWrapper.getEditText() != null)
                login = loginEmailPhoneWrapper.getEditText().getText().toString();
            if (loginEmailPasswordWrapper.getEditText() != null)
                password = loginEmailPasswordWrapper.getEditText().getText().toString();
            if (loginDialogInterface != null)
                loginDialogInterface.login(login, password);
        }
    }

    private void hideSoftKeyboard() {
        // The keyboard can only be hidden with a window token from the attached view, so a
        // detached fragment returns early.
        if (getActivity() == null || this.getView() == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /**
     * Missing wrappers or edit texts count as an internal error: the error is logged, a toast is
     * shown and the method returns false. Otherwise both boxes are checked on their own, so both
     * errors can show at once. Only an exactly empty text fails, so text made only of spaces
     * passes.
     */
    private boolean isRequiredFields(TextInputLayout loginEmailPhone, TextInputLayout loginEmailPassword) {
        if (loginEmailPhone == null || loginEmailPassword == null) {
            Timber.e(new RuntimeException(), "Called isRequiredFields with null parameters.");
            MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.LONG);
            return false;
        }
        EditText phone = loginEmailPhone.getEditText();
        EditText password = loginEmailPassword.getEditText();
        if (phone == null || password == null) {
            Timber.e(new RuntimeException(), "Called isRequiredFields with null editTexts in wrappers.");
            MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.LONG);
            return false;
        }
        boolean isValid = true;

        if (phone.getText().toString().equalsIgnoreCase("")) {
            loginEmailPhone.setErrorEnabled(true);
            loginEmailPhone.setError(getString(R.string.Required_field));
            isValid = false;
        } else {
            // Turning the error off clears a message left by an earlier failed try.
            loginEmailPhone.setErrorEnabled(false);
        }

        if (password.getText().toString().equalsIgnoreCase("")) {
            loginEmailPassword.setErrorEnabled(true);
            loginEmailPassword.setError(getString(R.string.Required_field));
            isValid = false;
        } else {
            loginEmailPassword.setErrorEnabled(false);
        }

        if (!isValid) {
            Timber.e("Some fields are required.");
        }

        return isValid;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels queued requests tagged "login_dialog_requests" so none finish after the screen
        // stops.
        MyApplication.getInstance().getRequestQueue().cancelAll("login_dialog_requests");
    }

    @Override
    public void onDetach() {
        // Cleared so that a later login call finds null and is skipped instead of reaching a
        // detached host.
        loginDialogInterface = null;
        super.onDetach();
    }


    /**
     * Builds one MediaStore query for images in Utils.getFolderImages() that were added before the
     * cutoff. From Android 10 the folder is matched against RELATIVE_PATH; before that it is
     * matched against the full file path in DATA.
     */
    private void clearData() {

        List<Uri> imageList = new ArrayList<>();
        Uri collection;
        String selection;
        String[] projection = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media._ID};
        String sortOrder = "";
        String folderName = "";

        // Thiết lập các tham số tùy theo phiên bản Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            folderName = Utils.getFolderImages();
            selection = MediaStore.Images.Media.DATE_ADDED + " < ? AND " + MediaStore.Images.Media.MIME_TYPE + " LIKE 'image/%' AND " + MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            folderName = Utils.getFolderImages();
            selection = MediaStore.Images.Media.DATE_ADDED + " < ? AND " + MediaStore.Images.Media.MIME_TYPE + " LIKE 'image/%' AND " + MediaStore.Images.Media.DATA + " LIKE ?";
        }

        // Tính mốc 7 ngày trước và đổi sang giây
        long today = System.currentTimeMillis();
        // Seven days is 604,800,000 ms; the L suffix keeps the product in long arithmetic.
        // DATE_ADDED is in seconds, so the cutoff is divided by 1000: a now of 1,700,000,000,000
        // ms gives 1,699,395,200.
        long sevenDaysAgo = today - 7L * 24 * 60 * 60 * 1000;
        String params1 = String.valueOf(sevenDaysAgo / 1000);
        // The surrounding % signs match the folder at any depth followed by a slash, so for folder
        // F both "Pictures/F/" and ".../F/img.jpg" match, and so do files in its subfolders.
        String params2 = "%" + folderName + "/%";

        // Thực hiện truy vấn
        try (Cursor cursor = getActivity().getContentResolver().query(
                collection,
                projection,
                selection,
                new String[]{params1, params2},
                sortOrder
        )) {
            // Only _ID is read from each row; getColumnIndexOrThrow throws if the projection lacks
            // it.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                // Each URI is built from EXTERNAL_CONTENT_URI plus the row id, whichever
                // collection was queried.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                imageList.add(contentUri);
            }
        }

        // When no row matches, only a toast is shown and nothing is deleted.
        if (imageList.isEmpty()) {
            MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Không có hình ảnh nào để xóa", MsgUtils.ToastLength.SHORT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 the system shows its own confirmation for all the URIs at once,
                // and the result comes back with request code 124.
                PendingIntent pendingIntent = MediaStore.createDeleteRequest(getActivity().getContentResolver(), imageList);
                try {
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 124, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                }
            } else {
                // Before Android 11 the files are deleted directly, one by one.
                deleteMultipleFiles(imageList);
            }
        }
    }

    /**
     * Deletes each URI through the ContentResolver and logs a positive row count as success. A
     * SecurityException is logged and the loop goes on to the next URI. The toast is shown once,
     * after the loop.
     */
    public void deleteMultipleFiles(List<Uri> uriList) {
        for (Uri fileUri : uriList) {
            int deleteResult;
            try {
                deleteResult = getActivity().getContentResolver().delete(fileUri, null, null);
                if (deleteResult > 0) {
                    Log.d("FileDeletion", "delete file success: " + fileUri.toString());
                } else {
                    Log.d("FileDeletion", "Failed to delete file: " + fileUri.toString());
                }
            } catch (SecurityException e) {
                Log.e("FileDeletion", "Permission denied for file: " + fileUri.toString(), e);
            }
        }
        MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Hình đã được xóa thành công", MsgUtils.ToastLength.SHORT);

    }

}
