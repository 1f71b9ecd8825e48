/*
 * A non-cancelable dialog that lets the user pick an avatar image and hands it back to the target
 * fragment. The image comes either from a content picker or, for the camera type, from a photo
 * written into a public pictures album. onItemClick launches the picker with a request code.
 * onActivityResult checks the size limit and stores the Uri in an off-screen PostAttachmentView.
 * post() then sends the Uri, the file name and the affinity id of the user from the activity's
 * intent to the target fragment's onActivityResult, and dismisses the dialog. The camera path
 * relies on mCurrentPhotoPath, which savePhotoFile sets; that path and the chosen Uri are saved
 * and restored when the fragment is recreated.
 */
package com.lanrenix.persondetail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.lanrenix.R;
import com.lanrenix.util.attachment.AttachmentTypeAdapter;
import com.lanrenix.util.attachment.AttachmentsUtil;
import com.lanrenix.view.ConfirmationDialog;
import com.lanrenix.view.PostAttachmentView;
import com.dratetia.api.data.User;
import com.dratetia.api.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class PersonDetailAvatarPostFragment extends DialogFragment implements
    ConfirmationDialog.ConfirmationDialogListener {

    private static final String TAG = LogUtils.makeLogTag(PersonDetailAvatarPostFragment.class);

    /**
     * Request and result codes that the target fragment receives when post() calls its
     * onActivityResult.
     */
    public static final int REQUEST_CODE_POST = 100;
    public static final int RESULT_CODE_POSTED = 200;

    /**
     * Extra keys for the posted result; PROFILE_AFFINITY_ID is also used as the extra on the
     * AVATAR_CHANGE broadcast.
     */
    public static final String PROFILE_PIC_URI = "_keyProfilePicUri";
    public static final String PROFILE_PIC_NAME = "_keyProfilePicName";
    public static final String PROFILE_AFFINITY_ID = "_keyProfileAffinityId";

    /**
     * Local broadcast action that AvatarUploadLoader sends after a successful upload.
     */
    public static final String AVATAR_CHANGE = "com.lanrenix.AVATAR_CHANGE";

    private static final String FILE_ATTACHMENT_URL = "file_attachment_url";

    /**
     * Request codes for the launched pickers, told apart in onActivityResult.
     */
    private static final int SELECT_PICTURE = 0x01;
    private static final int TAKE_PICTURE = 0x03;
    private static final int PIC_CROP = 0x05;
    private static final String CURRENT_PHOTO = "current_photo_path";
    /**
     * Produces a name from the month name, the day, the 12-hour time down to the second and the
     * AM/PM marker.
     */
    private static final String PHOTO_DATE_FORMAT = "MMMd_h_mm_ssa";
    private Button mAttachmentCancelButton;
    private GridView attachmentGridView;
    private PostAttachmentView selectedAttachmentView;
    private User mMe;
    private String mCurrentPhotoPath;

    public PersonDetailAvatarPostFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_FRAME, theme = R.style.OpenClassDialog;
        setStyle(style, theme);
        // Neither the back key nor an outside touch cancels the dialog; onActivityCreated instead
        // routes the back key to handleCancelClick.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri fileUri = null;
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable(FILE_ATTACHMENT_URL);
            mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO);
        }

        View layout = inflater.inflate(R.layout.view_person_detail_avatar_selector, null);

        mAttachmentCancelButton = (Button) layout.findViewById(R.id.button_cancel);

        // Restore uri if exists
        selectedAttachmentView = new PostAttachmentView(getActivity());
        // selectedAttachmentView is never added to the layout. It only holds the chosen Uri so
        // that post() can read the Uri and file name, and a restored Uri is put back into it here.
        if (selectedAttachmentView != null && fileUri != null) {
            selectedAttachmentView.setUri(fileUri);
        }

        attachmentGridView = (GridView) layout.findViewById(R.id.attachment_type_gridview);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save file uri, if any
        outState.putParcelable(FILE_ATTACHMENT_URL, selectedAttachmentView.getFileUri());
        // Both the chosen Uri and the camera output path are saved, because the camera may return
        // after this fragment has been recreated, and onActivityResult then needs
        // mCurrentPhotoPath.
        outState.putString(CURRENT_PHOTO, mCurrentPhotoPath);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mMe must be present in the activity's intent, because post() reads its affinity id.
        mMe = (User) getActivity().getIntent().getParcelableExtra("user.userKey");

        getDialog().setCanceledOnTouchOutside(false);
        // The grid offers only the choose-image type.
        attachmentGridView.setAdapter(new AttachmentTypeAdapter(getActivity(), attachmentGridView,
            Arrays.asList(AttachmentTypeAdapter.AttachmentType.CHOOSE_IMAGE)));

        setupButtons();

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent keyEvent) {
                boolean handled = false;
                // Only ACTION_UP is handled, so one back press dismisses once instead of reacting
                // to both the down and the up event; returning true consumes the key.
                if (keycode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    handleCancelClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void setupButtons() {
        attachmentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Defaults to a GET_CONTENT picker; the camera branch replaces it with a capture
                // intent.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                AttachmentTypeAdapter.AttachmentType selectedType =
                    (AttachmentTypeAdapter.AttachmentType) adapterView.getItemAtPosition(position);
                switch (selectedType) {
                case TAKE_IMAGE:
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // The camera app writes the full-size photo to this file; savePhotoFile
                        // also records its path in mCurrentPhotoPath for onActivityResult.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(savePhotoFile()));
                    } catch (IOException e) {
                        // without an output file the result has no picture to read
                        break;
                    }
                    startActivityForResult(Intent.createChooser(intent, "Select Camera"),
                        TAKE_PICTURE);
                    break;
                case CHOOSE_IMAGE:
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                        SELECT_PICTURE);
                    break;
                default:
                    break;
                }
            }
        });

        mAttachmentCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                handleCancelClick();
            }
        });
    }

    private void handleCancelClick() {
        dismiss();
    }

    private void post() {
        Intent intent = new Intent();

        intent.putExtra(PROFILE_PIC_URI, selectedAttachmentView.getFileUri());
        intent.putExtra(PROFILE_PIC_NAME, selectedAttachmentView.getFileName());
        intent.putExtra(PROFILE_AFFINITY_ID, mMe.getAffinityId());

        // The result goes straight to the target fragment rather than through the activity, so a
        // target fragment must be set before this dialog is shown.
        getTargetFragment().onActivityResult(REQUEST_CODE_POST, RESULT_CODE_POSTED, intent);

        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker leaves the dialog open with nothing chosen.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_PICTURE) {
                // Oversized images are ignored, and the dialog stays open.
                if (!AttachmentsUtil.exceedsMaxAttachmentSize(data.getData(), getActivity())) {
                    selectedAttachmentView.setUri(data.getData());
                    post();
                }
            } else if (requestCode == TAKE_PICTURE) {
                // When EXTRA_OUTPUT is set, the camera's result Intent may carry no data, so the
                // photo is read from the path that savePhotoFile recorded.
                File imageFile = new File(mCurrentPhotoPath);
                if (imageFile.exists()) {
                    Uri.Builder builder = new Uri.Builder();
                    Uri imageUri = builder.scheme("file").path(imageFile.getAbsolutePath())
                        .build();

                    if (!AttachmentsUtil.exceedsMaxAttachmentSize(imageUri, getActivity())) {
                        selectedAttachmentView.setUri(imageUri);
                        // Rotation is applied to the file after the size check and before the
                        // media scan and post, so both the gallery and the upload see the
                        // corrected orientation.
                        AttachmentsUtil.rotateImageIfNeeded(mCurrentPhotoPath);
                        galleryAddPic();
                        post();
                    }
                }
            } else if (requestCode == PIC_CROP) {
                // The crop result is read from the same recorded path, where the crop activity was
                // asked to write its output.
                File imageFile = new File(mCurrentPhotoPath);
                if (imageFile.exists()) {
                    Uri.Builder builder = new Uri.Builder();
                    Uri imageUri = builder.scheme("file").path(imageFile.getAbsolutePath())
                        .build();
                    selectedAttachmentView.setUri(imageUri);
                    post();
                }
            }
        }
    }

    private File savePhotoFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat(PHOTO_DATE_FORMAT).format(new Date());
        String imageFileName = "Photo_" + timeStamp + ".jpeg";
        File image = new File(getStorageDirectory(), imageFileName);
        // The path is stored before the camera runs, because onActivityResult, galleryAddPic and
        // the saved state all depend on it.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private File getStorageDirectory() {

        File directory = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The subfolder is named by the oc_album_name string. mkdir creates only this last level,
        // so the public Pictures directory must already exist.
        File albumDir = new File(directory, getString(R.string.oc_album_name));

        if (!albumDir.exists()) {
            albumDir.mkdir();
        }

        return albumDir;
    }

    private void galleryAddPic() {
        // Asks the media scanner to index the new photo so that it appears in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onDialogConfirm(DialogInterface dialog) {
        // Confirming closes the dialog without posting anything.
        dismiss();
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        // nothing to do
    }

    /**
     * Requests a 1:1 crop at 200 by 200 pixels, written to a new file in the album, with the
     * result returning as PIC_CROP. If no activity handles the crop action, the uncropped image is
     * posted as it is; if the output file cannot be created, nothing happens.
     */
    @Deprecated
    private void performCrop(Uri picUri) {
        // take care of exceptions
        try {
            // call the standard crop action intent (the user device may not
            // support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            cropIntent.setDataAndType(picUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 200);
            cropIntent.putExtra("outputY", 200);
            // With return-data false, the bitmap stays out of the result Intent, and the image is
            // read from the EXTRA_OUTPUT file instead.
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(savePhotoFile()));
            // retrieve data on return
            startActivityForResult(cropIntent, PIC_CROP);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            // post the uncropped image
            post();
        } catch (IOException e) {
            // crop is skipped when the output file cannot be created
        }
    }
}
