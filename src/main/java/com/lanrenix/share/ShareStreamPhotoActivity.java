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

/**
 * Full-screen viewer for the photo URL passed in PHOTO_URL_KEY, with a button that saves it to the
 * gallery.
 */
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
        mImageView.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        mUrl = getIntent().getExtras().getString(PHOTO_URL_KEY);
        if (mUrl != null) {
            ShareMediaUtil.asyncLoadShareMedia(mUrl, mImageView, loadingIndicator, false, null);
        }
    }

    private void savePhoto(){
        // Disabled while saving so repeated taps don't write several files; finally re-enables it.
        mSaveButton.setEnabled(false);
        FileOutputStream fOut = null;
        try {
            File photoFile = AttachmentsUtil.savePhotoFile(getResources());
            fOut = new FileOutputStream(photoFile);
            // Requires the image to have finished loading as a BitmapDrawable; only IOException is
            // caught here.
            Bitmap bmp = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
            // JPEG at quality 100, the highest setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Registers the new file so it shows up in the gallery.
            AttachmentsUtil.galleryAddPic(photoFile.getAbsolutePath(), this);

        } catch (IOException e) {
            // failed to save
        } finally {
            Toast.makeText(this, getString(R.string.photo_saved), Toast.LENGTH_LONG).show();
            mSaveButton.setEnabled(true);
        }
    }
}
