/*
 * Asks a question in a dialog with two buttons whose labels the caller supplies, and reports the
 * choice through a PopupInterface. newInstance puts the message, detail, labels and callback
 * straight into fields, and the arguments bundle stays empty. onCreate then applies a no-title
 * style. onCreateView fills the layout from those fields and wires each button to close the dialog
 * and call yesOption or noOption.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;

/**
 * A question with two labelled buttons: the yes button reports yesOption, the no button noOption.
 */
public class YesNoDialog extends DialogFragment {
    /**
     * These fields are set only by newInstance; onCreateView reads them and does not change them.
     */
    private String message, detail, yesText, noText;
    private PopupInterface popupInterface;

    public static YesNoDialog newInstance(String message, String detail, PopupInterface popupInterface,
                                          String yesText, String noText) {
        YesNoDialog fragment = new YesNoDialog();
        fragment.setArguments(new Bundle());
        fragment.message = message;
        fragment.detail = detail;
        fragment.popupInterface = popupInterface;
        fragment.yesText = yesText;
        fragment.noText = noText;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_yes_no, container, false);
        // getDialog() is expected to be non-null here, because the fragment is shown as a dialog.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        ((TextView) view.findViewById(R.id.txt_message)).setText(message);
        TextView txtDetail = view.findViewById(R.id.txt_detail);
        txtDetail.setText(detail);
        // A null or empty detail hides the second line completely, so a one-line question leaves
        // no blank gap under the message.
        txtDetail.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
        Button btnYes = view.findViewById(R.id.btn_yes);
        Button btnNo = view.findViewById(R.id.btn_no);
        btnYes.setText(yesText);
        btnNo.setText(noText);
        btnYes.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // dismiss() runs before the callback, so this dialog is already closing when
                // yesOption opens a screen or another dialog.
                dismiss();
                popupInterface.yesOption();
            }
        });
        btnNo.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                popupInterface.noOption();
            }
        });
        return view;
    }
}
