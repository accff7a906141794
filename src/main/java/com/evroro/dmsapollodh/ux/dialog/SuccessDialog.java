/*
 * Shows a full-screen message with a single close button, which dismisses the dialog and then
 * reports to the caller through PopupInterface.successDialog. The message goes through the
 * arguments Bundle from newInstance to onCreate, and initData puts it into the text view when the
 * view is built. Back press shows a fixed toast instead of closing.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;

public class SuccessDialog extends DialogFragment {

    private TextView txtMessage;
    private Button btnClose;
    private String message;
    private PopupInterface popupInterface;

    /**
     * The message goes into the arguments Bundle, so a dialog the system recreates shows it again.
     * The callback lives only in a field: a recreated dialog's close button only closes it.
     */
    public static SuccessDialog newInstance(String message, PopupInterface popupInterface) {
        Bundle args = new Bundle();
        SuccessDialog fragment = new SuccessDialog();
        args.putString("message", message);
        fragment.popupInterface = popupInterface;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
        // getArguments() must be non-null, which holds for a dialog built through newInstance.
        message = getArguments().getString("message");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window size and animation are set here because the dialog's window exists by onStart;
        // both null checks cover a fragment shown without a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_success, container, false);
        // Assumes getDialog() is non-null, which holds while this fragment is shown as a dialog.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        initData(view);

        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The dialog is dismissed before the caller is told, so the callback runs after
                // this dialog has started closing.
                dismiss();
                if (popupInterface != null) popupInterface.successDialog();
            }
        });

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // super is not called, so back press leaves the dialog open and only the toast
                // appears.
                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Vui lòng bấm nút OK để tiếp tục", MsgUtils.ToastLength.SHORT);
            }
        };
    }

    private void initData(View view) {
        txtMessage = view.findViewById(R.id.txt_message);
        btnClose = view.findViewById(R.id.btn_close);

        // A null message leaves the text view empty, since TextView.setText(null) shows nothing.
        txtMessage.setText(message);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
