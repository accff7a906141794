/*
 * Shows a full-screen warning with a plain message, an optional HTML detail and one close button.
 * The button dismisses the dialog and then calls PopupInterface.warnDialog. Both texts go through
 * the arguments Bundle from newInstance to onCreate, and initData binds them when the view is
 * built, so message and detail must be read before onCreateView runs.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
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

public class WarnDialog extends DialogFragment {

    private TextView txtMessage, txtDetail;
    private Button btnClose;
    private String message, detail;
    private PopupInterface popupInterface;

    /**
     * detail may be null or empty. Any other value is rendered as HTML. The texts go into the
     * arguments Bundle, so a dialog the system recreates shows them again; the callback lives only
     * in a field, so a recreated dialog's close button only closes it.
     */
    public static WarnDialog newInstance(String message, String detail,
                                         PopupInterface popupInterface) {
        Bundle args = new Bundle();
        WarnDialog fragment = new WarnDialog();

        args.putString("message", message);
        args.putString("detail", detail);
        fragment.popupInterface = popupInterface;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
        message = getArguments().getString("message");
        // May be null; initData treats null the same as an empty string.
        detail = getArguments().getString("detail");
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Set in onStart because the dialog's window exists by then; both null checks
                // cover a fragment shown without a dialog.
                window.setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_warn, container, false);
        // Assumes getDialog() is non-null, which holds while this fragment is shown as a dialog.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        initData(view);

        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dismiss comes first, so the warnDialog callback runs after this dialog has
                // started closing.
                dismiss();
                if (popupInterface != null) popupInterface.warnDialog();
            }
        });

        return view;
    }

    private void initData(View view) {
        try {
            txtMessage = view.findViewById(R.id.txt_message);
            txtDetail = view.findViewById(R.id.txt_detail);
            btnClose = view.findViewById(R.id.btn_close);

            txtMessage.setText(message);

            // Null or empty detail clears the text and skips HTML parsing; a null check is needed
            // because fromHtml is never given null.
            if (detail == null || detail.isEmpty()) {
                txtDetail.setText("");
            } else {
                // The two-argument Html.fromHtml exists from API level 24; tags in detail are
                // rendered as styled text.
                txtDetail.setText(Html.fromHtml(detail, Html.FROM_HTML_MODE_LEGACY));
            }
        } catch (Exception ex) {
            // Any failure while binding, such as a view id missing from the layout, comes out as a
            // RuntimeException that carries only the original message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
