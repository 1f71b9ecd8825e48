/*
 * Shows one shared photo full screen and lets the user save it to the device. onCreate reads the
 * photo URL from the launching intent's extras and starts an asynchronous load into the image
 * view, with the progress bar as its spinner. The save button calls savePhoto, which writes
 * whatever bitmap the image view holds as a JPEG file, registers it with the gallery, and reports
 * the outcome in a toast.
 */
package com.lanrenix.share;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanrenix.R;
import com.lanrenix.util.ShareMediaUtil;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.util.sheets.SheetActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareStreamPhotoActivity extends SheetActivity {

    public static final String PHOTO_URL_KEY = "Photo_URL_Key";

    private ImageView mImageView;
    private Button mSaveButton;
    private String mUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_stream_photo);
        mImageView = (ImageView) findViewById(R.id.image_view);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePhoto();
            }
        });
        // The image view is made to fill its parent in both directions.
        mImageView.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Without a URL no load starts, and the image view stays empty until the user leaves.
        mUrl = getIntent().getExtras().getString(PHOTO_URL_KEY);
        if (mUrl != null) {
            ShareMediaUtil.asyncLoadShareMedia(mUrl, mImageView, loadingIndicator, false, null);
        }
    }

    private void savePhoto(){
        // Disabling the button stops a second save from starting while this one runs; the finally
        // block always turns it back on.
        mSaveButton.setEnabled(false);
        FileOutputStream fOut = null;
        boolean saved = false;
        try {
            // While the photo loads, or when it failed to load, there is no bitmap to save.
            if (!(mImageView.getDrawable() instanceof BitmapDrawable)) {
                return;
            }
            File photoFile = AttachmentsUtil.savePhotoFile(getResources());
            fOut = new FileOutputStream(photoFile);
            Bitmap bmp = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
            // JPEG at quality 100, the highest setting.
            // compress answers false, rather than throwing, when the file can't be written.
            boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            // The stream is flushed and closed first, so a failed write is only reported after the
            // file has been released.
            if (!written) {
                throw new IOException("The photo could not be written");
            }

            AttachmentsUtil.galleryAddPic(photoFile.getAbsolutePath(), this);
            // This is the only place saved becomes true, so the early return and every IOException
            // end in the error toast.
            saved = true;

        } catch (IOException e) {
            // failed to save
        } finally {
            Toast.makeText(this, getString(saved ? R.string.photo_saved : R.string.error_unknown),
                    Toast.LENGTH_LONG).show();
            mSaveButton.setEnabled(true);
        }
    }
}
