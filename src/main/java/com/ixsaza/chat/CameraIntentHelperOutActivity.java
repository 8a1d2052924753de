// Photo-picking base of ChatActivity: album or camera, then onPhotoUriFound / onPhotoUriNotFound.
package com.ixsaza.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

public abstract class CameraIntentHelperOutActivity extends BaseActivity {
    private static final int REQUEST_GALLERY = 0x51;
    private static final int REQUEST_CAMERA = 0x52;

    /**
     * Content URI of the chosen or captured image; for the camera it is set before the capture
     * starts, because the camera app writes the picture into it.
     */
    protected Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be recreated while the album or camera app is in front, so the URI
        // saved in onSaveInstanceState is restored here; without it a camera result would arrive
        // with photoUri null.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", photoUri);
    }

    protected void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    protected void startCameraIntent() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserts an empty image row into the media store to get a content URI that the camera app
        // writes the JPEG into.
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored, and photoUri is left unchanged.
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA || resultCode != RESULT_OK) {
            return;
        }
        // Only the album returns its URI in the result intent; the camera keeps the URI made in
        // startCameraIntent, and an album result with no intent leads to onPhotoUriNotFound.
        if (requestCode == REQUEST_GALLERY) {
            photoUri = data == null ? null : data.getData();
        }
        if (photoUri != null) {
            onPhotoUriFound();
        } else {
            onPhotoUriNotFound();
        }
    }

    protected abstract void onPhotoUriFound();

    /**
     * By default this just shows a short toast; subclasses may override it.
     */
    protected void onPhotoUriNotFound() {
        Toast.makeText(this, "没有获取到图片", Toast.LENGTH_SHORT).show();
    }
}
