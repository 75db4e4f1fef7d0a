/*
 * Bridges a Qt activity to Android services for native code: static methods called from the native
 * side share a file, report the public Downloads directory, or open an image picker, and results
 * come back through the native callbacks instead of return values. The constructor stores the
 * activity in a static field, and the static methods that start activities depend on it. An image
 * pick flows from requestInputImagePath through the system picker into onActivityResult. That
 * method resolves the chosen URI to a readable file path, copying the image into a cache JPEG when
 * no local file exists.
 */
package org.brarator.androidapi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class AndroidServiceProvider extends QtActivity
{

    private static Notification.Builder m_builder;
    private static NotificationManager m_notificationManager;
    private static int count = 0;
    /**
     * Set only by the constructor, so sendFile and requestInputImagePath need the activity to
     * exist before they are called.
     */
    private static AndroidServiceProvider m_instance;

    public AndroidServiceProvider() {
        m_instance = this;
    }

    /**
     * Implemented in native code; the request methods answer through these callbacks rather than
     * by returning values.
     */
    private static native void sendJavaException(String exception);
    private static native void sendInputImagePath(String path);
    private static native void sendDownloadDirectoryPath(String path);

    public static void sendFile(String path){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        m_instance.startActivity(Intent.createChooser(shareIntent, "Send 3d object"));
    }

    /**
     * The request argument is not read; the answer is sent back at once through the callback.
     */
    public static void requestDownloadDirectoryPath(String request){
        File file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        sendDownloadDirectoryPath(file.getAbsolutePath());
    }

    public static void requestInputImagePath(String request) {
        // Create intent to pick an image from an image application
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        // Start the Intent
        m_instance.startActivityForResult(photoPickerIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // A canceled pick or a result with no URI sends no callback at all.
                if (resultCode != RESULT_CANCELED) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        // Get the path from the Uri
                        try {

                            boolean fileExist = false;

                            if (selectedImage.toString().contains("file://")) {
                                String fileName = selectedImage.toString();
                                fileName = fileName.replace("file://", "");
                                sendInputImagePath(fileName);
                            } else {
                                // For other URIs, the MediaStore DATA column is queried for a file
                                // path that can be opened directly.
                                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                                // Get the cursor
                                Cursor cursor = getContentResolver().query(
                                        selectedImage,
                                        filePathColumn,
                                        null,
                                        null,
                                        null);

                                String imgDecodableString;
                                try {
                                    // Move to first row
                                    cursor.moveToFirst();
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    imgDecodableString = cursor.getString(columnIndex);
                                } finally {
                                    // The finally block closes the cursor even when reading the
                                    // column throws.
                                    cursor.close();
                                }

                                if (imgDecodableString != null) {
                                    File my_file = new File(imgDecodableString);
                                    if (my_file.exists()) {
                                        fileExist = true;
                                    }
                                }

                                // A missing column value or a path that does not exist on disk
                                // falls back to copying the content.
                                if (!fileExist) {
                                    // no local file available, read the content through the resolver
                                    InputStream input_stream = getContentResolver().openInputStream(selectedImage);

                                    // save it in a temporary file
                                    Bitmap my_bitmap = BitmapFactory.decodeStream(input_stream);
                                    input_stream.close();
                                    File cache_dir = getCacheDir();

                                    // createTempFile picks a unique name in the cache directory,
                                    // so repeated picks do not overwrite each other.
                                    File temp_file = File.createTempFile("brarator_temp_img", ".jpg", cache_dir);
                                    FileOutputStream out_stream = new FileOutputStream(temp_file);
                                    try {
                                        // The image is re-encoded as JPEG at quality 100, whatever
                                        // its original format was.
                                        my_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out_stream);
                                        out_stream.flush();
                                    } catch (Throwable ex) {
                                        // an image that can't be decoded or written leaves no partial file
                                        out_stream.close();
                                        temp_file.delete();
                                        // Rethrowing hands the failure to the outer catch, which
                                        // reports it to native code.
                                        throw ex;
                                    }
                                    out_stream.close();
                                    // deleteOnExit removes the copy only when the process exits,
                                    // so the path stays valid while native code reads it.
                                    temp_file.deleteOnExit();
                                    sendInputImagePath(temp_file.getAbsolutePath());

                                } else {
                                    sendInputImagePath(imgDecodableString);
                                }
                            }

                        } catch (Throwable ex) {
                            // Any failure becomes a marker prefix followed by the URI text, so
                            // native code still gets a reply it can recognise as invalid.
                            sendInputImagePath("##INVALID##Code1#" + selectedImage);
                        }
                    }
                }
                break;
        }
    }
}
