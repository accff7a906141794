/*
 * Shows one stored image at full size and lets the user retake or delete it through
 * ImageInterface. Both buttons pass back the same Image object that newInstance received.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.Image;
import com.evroro.dmsapollodh.interfaces.ImageInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.utils.ImageUtils;

/**
 * One shop photo at full size. Retake reports onImageSelected, delete onImageDelete; both close
 * the dialog first.
 */
public class FullImageDialog extends DialogFragment {

    private Image image;
    private ImageInterface imageInterface;

    /**
     * The image and the callback stay in fields; the arguments Bundle is empty.
     */
    public static FullImageDialog newInstance(Image image, ImageInterface imageInterface) {
        Bundle args = new Bundle();
        FullImageDialog fragment = new FullImageDialog();
        fragment.image = image;
        fragment.imageInterface = imageInterface;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No onStart resize follows, so the window keeps the size the mydialog1 style gives.
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_full_image, container, false);
        ImageView imgFull = view.findViewById(R.id.img_full);
        Button btnRetake = view.findViewById(R.id.btn_retake);
        Button btnDelete = view.findViewById(R.id.btn_delete_image);
        // The bitmap is decoded from the image's name through ImageUtils.decodeImage each time the
        // view is built.
        imgFull.setImageBitmap(ImageUtils.decodeImage(getContext(), image.getImageName()));
        btnRetake.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // In both buttons dismiss comes before the callback, so the dialog is closing
                // whatever the callback does next.
                dismiss();
                imageInterface.onImageSelected(image);
            }
        });
        btnDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                imageInterface.onImageDelete(image);
            }
        });
        return view;
    }
}
