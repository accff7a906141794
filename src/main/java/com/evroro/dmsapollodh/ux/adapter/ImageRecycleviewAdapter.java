/*
 * Shows the saved photos for the chosen shoot type and passes taps back through ImageInterface.
 * The list belongs to the caller, and the caller refreshes it with notifyDataSetChanged. Every
 * bind decodes the photo from its stored name and ties both click handlers to that row's Image.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.Image;
import com.evroro.dmsapollodh.interfaces.ImageInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.utils.ImageUtils;

import java.util.List;

/**
 * The photo strip of the chosen shoot type: a tap on a photo reports onImageSelected, its delete
 * button onImageDelete. The list is the caller's, refreshed with notifyDataSetChanged.
 */
public class ImageRecycleviewAdapter extends RecyclerView.Adapter<ImageRecycleviewAdapter.ViewHolder> {

    private final Context context;
    /**
     * Not copied, so the caller must call notifyDataSetChanged after it adds or removes a photo;
     * otherwise getItemCount and the rows disagree.
     */
    private final List<Image> list;
    private final ImageInterface imageInterface;

    public ImageRecycleviewAdapter(Context context, List<Image> list, ImageInterface imageInterface) {
        this.context = context;
        this.list = list;
        this.imageInterface = imageInterface;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_shop, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Image image = list.get(position);
        // The bitmap comes from ImageUtils.decodeImage on every bind, using only the image name;
        // nothing is cached here.
        holder.imgPhoto.setImageBitmap(ImageUtils.decodeImage(context, image.getImageName()));
        // Listeners are set again on every bind because holders are reused. Each one captures the
        // Image for this position, so a recycled row never reports the photo it showed before.
        holder.imgPhoto.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                imageInterface.onImageSelected(image);
            }
        });
        holder.btnDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                imageInterface.onImageDelete(image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgPhoto;
        final Button btnDelete;

        ViewHolder(View view) {
            super(view);
            imgPhoto = view.findViewById(R.id.img_photo);
            btnDelete = view.findViewById(R.id.btn_delete);
        }
    }
}
