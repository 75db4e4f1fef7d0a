/*
 * Drives AndroidServiceProvider under Robolectric after launching it from the package's launcher
 * intent. The NativeSide shadow replaces its static native callbacks by storing each sent path in
 * a static field, which launch clears before every test. A MediaProvider registered under the
 * "media" authority answers the content lookups the activity makes once a picked image comes back.
 * The pick helper starts an image request, feeds a result back through the shadow, and returns
 * whatever path reached the native side.
 */
package org.brarator.androidapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidServiceProviderTest.NativeSide.class)
public class AndroidServiceProviderTest {

    /** Plays the Qt app's native code, which receives the activity's results. */
    @Implements(AndroidServiceProvider.class)
    public static class NativeSide extends ShadowActivity {
        /**
         * Static because the shadowed methods are static; a null value means nothing has been sent
         * since launch.
         */
        static String inputImagePath;
        static String downloadDirectoryPath;

        @Implementation
        protected static void sendInputImagePath(String path) { inputImagePath = path; }

        @Implementation
        protected static void sendDownloadDirectoryPath(String path) { downloadDirectoryPath = path; }
    }

    /** A media provider whose DATA column holds {@link #data}, in no row when it is null. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Tests set this before each pick; null makes query return a cursor with no rows.
         */
        String data;
        /**
         * Holds the most recent cursor so a test can check that the activity closed it after
         * reading.
         */
        MatrixCursor cursor;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order, so every query on this authority
         * returns the same single DATA column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (data != null) cursor.addRow(new Object[] {data});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Its authority is "media", which matches the provider that launch registers, so lookups for
     * this URI reach MediaProvider.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
    private AndroidServiceProvider activity;
    private final MediaProvider media = new MediaProvider();

    @Before
    public void launch() {
        NativeSide.inputImagePath = null;
        NativeSide.downloadDirectoryPath = null;
        // The assertion on the component proves that the manifest makes AndroidServiceProvider the
        // launcher activity of org.brarator.application.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.brarator.application");
        assertEquals(AndroidServiceProvider.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, which is why
        // startsFromTheLauncherEntry can expect it to be resumed.
        activity = Robolectric.buildActivity(AndroidServiceProvider.class, intent).setup().get();
        ShadowContentResolver.registerProviderInternal("media", media);
    }

    @Test
    public void startsFromTheLauncherEntry() {
        assertTrue(activity.isResumed());
    }

    @Test
    public void sendFileStartsChooser() {
        AndroidServiceProvider.sendFile("/sdcard/model.stl");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send 3d object", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent, whose stream extra is the given path turned into
        // a file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(Uri.parse("file:///sdcard/model.stl"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadDirectoryPathIsSent() {
        // The assertion follows the call at once, so the path must reach the native side
        // synchronously.
        AndroidServiceProvider.requestDownloadDirectoryPath("");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath(), NativeSide.downloadDirectoryPath);
    }

    @Test
    public void pickedFileImagePathIsSent() {
        assertEquals("/sdcard/photo.png", pick(Activity.RESULT_OK, Uri.parse("file:///sdcard/photo.png")));
    }

    /**
     * Every pick expects request code 1 and a GET_CONTENT intent for images, then returns the
     * native side's value, or null if nothing was sent.
     */
    private String pick(int resultCode, Uri uri) {
        AndroidServiceProvider.requestInputImagePath("");
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(uri));
        return NativeSide.inputImagePath;
    }

    @Test
    public void contentImageResults() throws Exception {
        // The provider's DATA column points at a file that exists, so that path comes back
        // unchanged.
        File existing = File.createTempFile("picked", ".png");
        media.data = existing.getAbsolutePath();
        assertEquals(existing.getAbsolutePath(), pick(Activity.RESULT_OK, PICKED));

        // When the provider returns no row, the result is the invalid marker followed by the URI,
        // and the cursor must be closed.
        media.data = null;
        assertEquals("##INVALID##Code1#" + PICKED, pick(Activity.RESULT_OK, PICKED));
        assertTrue(media.cursor.isClosed());

        // The temp file is empty and is no image, so decoding fails; with the DATA path missing as
        // well, the pick is invalid. The stream must then be closed and nothing may be left in the
        // cache directory.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        FileInputStream notAnImage = new FileInputStream(existing);
        shadowOf(activity.getContentResolver()).registerInputStream(PICKED, notAnImage);
        media.data = "/sdcard/gone.png";
        assertEquals("##INVALID##Code1#" + PICKED, pick(Activity.RESULT_OK, PICKED));
        assertFalse(notAnImage.getChannel().isOpen());
        assertEquals(0, activity.getCacheDir().list().length);

        // A real 3x2 PNG is copied into the cache directory as a JPEG, checked by its FF D8 start
        // bytes, and it keeps its size.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(PICKED, new ByteArrayInputStream(png.toByteArray()));
        File copy = new File(pick(Activity.RESULT_OK, PICKED));
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        byte[] jpeg = Files.readAllBytes(copy.toPath());
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        BitmapFactory.Options copied = new BitmapFactory.Options();
        copied.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, copied);
        assertEquals("3x2", copied.outWidth + "x" + copied.outHeight);

        // No provider serves this authority, so the pick is invalid.
        Uri unknown = Uri.parse("content://nowhere/1");
        assertEquals("##INVALID##Code1#" + unknown, pick(Activity.RESULT_OK, unknown));

        // The value is cleared first so that null proves a cancelled pick sends nothing.
        NativeSide.inputImagePath = null;
        assertNull(pick(Activity.RESULT_CANCELED, PICKED));
    }
}
