/*
 * Each callback gets the Image acted on, so the host can reach its file through getImagePath.
 */
package com.evroro.dmsapollodh.interfaces;

import com.evroro.dmsapollodh.entities.Image;

/**
 * Actions on one shop photo. From the photo strip: selected opens it full size. From the full-size
 * dialog: selected means retake.
 */
public interface ImageInterface {
    void onImageSelected(Image image);

    void onImageDelete(Image image);
}
