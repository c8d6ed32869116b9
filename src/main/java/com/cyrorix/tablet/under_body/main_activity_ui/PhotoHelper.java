/*
 * Collects event photos and sends them as one album. Camera and gallery intents are started from
 * MainActivity; its result handlers fill two parallel lists, one of JPEG bytes at quality 50 and
 * one of file paths. Each handler then opens a caption dialog tagged "event-photo-caption" or
 * "event-gallery-caption". sendEventWithAlbum pairs every stored image with the caption, attaches
 * them as Album and URIs to the first event parameter object, and sends an Event record. The lists
 * are created only by the handlers, so they must run before sendEventWithAlbum.
 */
package com.cyrorix.tablet.under_body.main_activity_ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoHelper {

    /**
     * Matches imageUris index by index; sendEventWithAlbum reads both at the same index, so the
     * two must hold the same number of entries.
     */
    private ArrayList<byte[]> imageByteArrays;
    private List<String> imageUris;
    private MainActivity mainActivity;
    /**
     * Set by createImageFile just before the camera starts and read back by
     * requestTakePhotoHandler when the result arrives.
     */
    private String currentPhotoPath;
    private JSONArray eventParams;

    private static PhotoHelper instance = null;

    private PhotoHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * One instance is kept; it always works for the MainActivity passed last.
     */
    public static PhotoHelper getInstance(MainActivity mainActivity) {
        if (instance == null) {
            instance = new PhotoHelper(mainActivity);
            return instance;
        } else {
            instance.mainActivity = mainActivity;
            return instance;
        }
    }

    /**
     * Finds a file path for the uri, then loads and compresses its image. The path is worked out
     * first, so a failure there also skips the image bytes. For Google Photos uris the path can be
     * null, and that null is stored.
     */
    private void addUriToPaths(Uri uri) {
        try {
            String bitmapPath;

            // Uris whose authority matches the google_photos string resource are copied into the
            // media store to get a path; all other uris are looked up as document ids.
            if (Objects.equals(uri.getAuthority(), mainActivity.getResources().getString(R.string.google_photos))) {
                bitmapPath = getImagePathWithAuthority(uri);
            } else {
                bitmapPath = getFullImagePath(uri);
            }

            Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), uri);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Compressed as JPEG at quality 50 before being stored. The path is added with the bytes,
            // so an image that fails to load leaves the two lists in step.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            imageByteArrays.add(byteArrayOutputStream.toByteArray());
            imageUris.add(bitmapPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getFullImagePath(Uri uri) {
        // A document id such as "image:123" splits into "image" and "123"; the second part is the
        // media store _ID that is queried.
        String wholeID = DocumentsContract.getDocumentId(uri);

        // Split at colon, use second item in the array
        String id = wholeID.split(":")[1];

        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = mainActivity.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        // With no matching row the path stays "", and the cursor is closed either way.
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }

        cursor.close();
        return filePath;
    }

    /**
     * Decodes the remote image, saves a copy through the media store and returns that copy's DATA
     * path, so the path names the new copy rather than the source. It returns null when the uri
     * has no authority or cannot be opened.
     */
    private String getImagePathWithAuthority(Uri uri) {
        InputStream is = null;

        if (uri.getAuthority() != null) {
            try {
                is = mainActivity.getApplicationContext().getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                Uri tempImageContentURI = writeToTempImageAndGetPathUri(mainActivity.getApplicationContext(), bmp);
                return getMediaStorePathFromURI(mainActivity.getApplicationContext(), tempImageContentURI);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Insert the bitmap into the media store and return its content uri
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }


    @SuppressWarnings("deprecation")
    private String getMediaStorePathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(
                    contentUri, proj, null, null, null);
            // This throws if the DATA column is absent, and the finally block still closes the
            // cursor.
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Creating the file also sets currentPhotoPath. If it fails, no camera is started
                // and currentPhotoPath keeps its earlier value.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(mainActivity,
                        "com.example.android.fileprovider",
                        photoFile);
                // The camera writes the full image into photoFile through this uri, and
                // requestTakePhotoHandler later reads that file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result comes back to mainActivity with REQUEST_TAKE_PHOTO.
                mainActivity.startActivityForResult(takePictureIntent, MainActivity.REQUEST_TAKE_PHOTO);
            }
        }
    }

    @SuppressLint("IntentReset")
    public void dispatchGalleryIntent() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
        i.setAction(Intent.ACTION_GET_CONTENT);
        mainActivity.startActivityForResult(Intent.createChooser(i, "Select Pictures"), MainActivity.REQUEST_GALLERY_IMAGE);
    }

    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique string between the timestamp prefix and ".jpg", so two
        // photos taken in the same second still get different files in the app's external Pictures
        // folder.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    public void requestTakePhotoHandler() {
        try {
            // Only the image in the file from the last createImageFile call is read, and the lists
            // are then replaced, so a camera album always holds exactly one photo.
            if (!currentPhotoPath.equals("")) {
                Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), Uri.fromFile(new File(currentPhotoPath)));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);

                // Reset
                imageByteArrays = new ArrayList<>();
                imageUris = new ArrayList<>();

                imageByteArrays.add(byteArrayOutputStream.toByteArray());
                imageUris.add(currentPhotoPath);

                mainActivity.dialogUtil.showEditTextDialog("Enter Caption:", "Done",
                        "No Thanks", "",
                        "event-photo-caption");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestGalleryImageHandler(Intent data) {
        // The lists are reset only when something was selected, so an empty result keeps the
        // earlier lists and shows no caption dialog.
        if (data.getClipData() != null || data.getData() != null) {
            // Reset
            imageByteArrays = new ArrayList<>();
            imageUris = new ArrayList<>();
        }

        // Several selections come back as ClipData and a single one as getData; the ClipData case
        // is checked first, so a single uri is used only when no ClipData is present.
        if (data.getClipData() != null) {
            ClipData mClipData = data.getClipData();
            for (int i = 0; i < mClipData.getItemCount(); i++) {
                ClipData.Item item = mClipData.getItemAt(i);
                Uri uri = item.getUri();
                addUriToPaths(uri);
            }
        } else if (data.getData() != null) {
            Uri uri = data.getData();
            addUriToPaths(uri);
        }

        if (data.getClipData() != null || data.getData() != null) {
            // Add a caption on images
            mainActivity.dialogUtil.showEditTextDialog("Enter Caption:", "Done",
                    "No Thanks", "",
                    "event-gallery-caption");
        }
    }

    /**
     * Every image in the album gets the same caption. An exception, such as the lists not yet
     * having been created, is printed and nothing is sent.
     */
    public void sendEventWithAlbum(String caption) {
        try {
            eventParams = mainActivity.newRecordsHelper.getEventParams();
            // Combine photos and their URIs with captions into JSONArrays
            JSONArray album = new JSONArray();
            JSONArray uris = new JSONArray();

            for (int i = 0; i < imageByteArrays.size(); i++) {
                // Add images to album
                String image = Base64.encodeToString(imageByteArrays.get(i), Base64.DEFAULT);
                JSONObject imageObject = new JSONObject();
                imageObject.put("Image", image);
                imageObject.put("Caption", caption);
                album.put(imageObject);

                // Add URIs to album
                JSONObject uriObject = new JSONObject();
                // The path at the same index as the image bytes, which may be "" or null when no
                // path could be found for that image.
                String uri = imageUris.get(i);
                uriObject.put("Image", uri);
                uriObject.put("Caption", caption);
                uris.put(uriObject);
            }

            ((JSONObject)eventParams.get(0)).put("Album", album);

            ((JSONObject)eventParams.get(0)).put("URIs", uris);

            // sendNewRecord shows the "Sending Event Record" loading dialog for a record with an Album.
            mainActivity.newRecordsHelper.sendNewRecord(eventParams, "Event", mainActivity.getResources().getString(R.string.events_api_endpoint));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
