/*
 * Robolectric tests of the photo booth, the second tab of TabActivity. Native graphics are used so
 * bitmaps hold real pixels, and the BlueCamera shadow makes every shot a plain blue JPEG.
 * openPhotoBoothTab registers a back camera, builds the activity, selects the tab and returns the
 * booth fragment's view. The test stores the activity in the activity field for reading started
 * intents and the main looper. The tests take photos, add and drag stickers, share the result,
 * swap to a flashless front camera and make saving fail. Pixels are checked by assertColor, which
 * allows for JPEG loss.
 */
package com.pelretec.evp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import com.pelretec.AppTestBase;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;

import net.triptale.base.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * NATIVE mode draws and decodes bitmaps for real, which getPixel needs; the fixed screen
 * qualifiers keep every width-derived position stable between runs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = PhotoBoothFragmentTest.BlueCamera.class)
public class PhotoBoothFragmentTest extends AppTestBase {

    /** The device's camera: every picture it takes is a blue 640x480 JPEG. */
    @Implements(Camera.class)
    public static class BlueCamera extends ShadowCamera {
        /**
         * The shutter and raw callbacks are ignored; the jpeg callback is called at once, on the
         * caller's thread, with a null camera.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 90 is lossy, so colours read back later can differ slightly from
            // pure blue.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), null);
        }
    }

    /**
     * Set by openPhotoBoothTab and read by the tests after it.
     */
    private TabActivity activity;

    /**
     * The camera info must be registered before the activity is built, so the booth finds a camera
     * when it opens.
     */
    private View openPhotoBoothTab() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        activity = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class)).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Idling lets the pager attach the fragment of the newly selected tab before it is looked
        // up.
        shadowOf(activity.getMainLooper()).idle();
        // The tag has the form FragmentPagerAdapter gives its pages, pager id plus position 1; a
        // missing fragment ends in a NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
    }

    @Test
    public void photoTakenGetsTwoStickersAndIsSharedAsJpeg() throws Exception {
        View booth = openPhotoBoothTab();
        booth.findViewById(R.id.takePhotoButton).performClick();
        // The photo is shown once the image view has a drawable; the test waits for that before
        // adding stickers.
        idleUntil(() -> ((ImageView) booth.findViewById(R.id.currentPhotoImageView)).getDrawable() != null);
        TableRow stickerButtons = (TableRow) booth.findViewById(R.id.stickerTableRow);
        // The first two buttons of the row add stickers 1 and 2, in that order, so sticker 2 is
        // drawn on top.
        stickerButtons.getChildAt(0).performClick();
        stickerButtons.getChildAt(1).performClick();
        booth.findViewById(R.id.shareButton).performClick();

        // The started activity is a chooser, so the share intent itself is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri jpeg = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI's authority is the package name, under the photobooth path.
        assertEquals("content://" + activity.getPackageName() + "/photobooth/photoBoothImage.jpg", jpeg.toString());
        Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(jpeg));
        // The shared image's height must equal the booth's width, so the shared image is expected
        // to be square with the booth's width as its side.
        int side = booth.getWidth();
        assertEquals(side, shared.getHeight());
        // the photo, the orange circle of sticker 1 and, on top at the centre, the green triangle of sticker 2
        assertColor(Color.BLUE, shared.getPixel(5, 5));
        // For a side of 360 this reads (144, 162), left of and above the centre, where only
        // sticker 1 covers the photo.
        assertColor(0xFFE8692C, shared.getPixel(side / 2 - side / 10, side / 2 - side / 20));
        // The centre, e.g. (180, 180) for a side of 360, where sticker 2 lies over sticker 1.
        assertColor(0xFF3E9B4F, shared.getPixel(side / 2, side / 2));
    }

    @Test
    public void cityStickerOfTheCurrentSectionCanBeAddedAndStaysWhereTheFingerLifts() throws Exception {
        // Section 7 is stored and made the current section through the static sectionId before the
        // tab opens, so the booth offers that section's city sticker first.
        TTSection section = new TTSection();
        section.id = 7;
        section.name = "Aarhus";
        ((PandaApplication) RuntimeEnvironment.getApplication()).getDbHelper().getSectionDao().create(section);
        PandaDbHelper.sectionId = 7;
        View booth = openPhotoBoothTab();

        ((TableRow) booth.findViewById(R.id.stickerTableRow)).getChildAt(0).performClick();
        View holder = booth.findViewById(R.id.stickerHolderView);
        // The holder is drawn into a bitmap of its own size so its pixels can be read.
        Bitmap drawn = Bitmap.createBitmap(holder.getWidth(), holder.getHeight(), Bitmap.Config.ARGB_8888);
        holder.draw(new Canvas(drawn));
        // the city sticker's ring, 0.75 of the width across, at the centre of the photo square
        int side = holder.getWidth();
        // For a side of 360 this is (180, 72): 0.3 of the side above the centre, which falls on
        // the ring of a sticker 0.75 of the side across.
        assertColor(0xFF1F5C7A, drawn.getPixel(side / 2, side / 2 - side * 3 / 10));

        // The finger takes the sticker at its centre, moves it down by a tenth of the square and lifts.
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp; only the finger's positions move the sticker, e.g.
        // from (180, 180) to (180, 216) for a side of 360.
        holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, side / 2, side / 2, 0));
        holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, side / 2, side / 2 + side / 10, 0));
        holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, side / 2, side / 2 + side / 10, 0));
        drawn = Bitmap.createBitmap(holder.getWidth(), holder.getHeight(), Bitmap.Config.ARGB_8888);
        holder.draw(new Canvas(drawn));
        // the ring, a tenth lower, where the finger lifted
        assertColor(0xFF1F5C7A, drawn.getPixel(side / 2, side / 2 - side * 3 / 10 + side / 10));
    }

    @Test
    public void flashButtonOfAFrontCameraWithoutFlashLeavesTheCameraOn() throws Exception {
        // The device's front camera has no flash: it reports no flash mode.
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Registered as camera 1 so the swap button finds a front camera next to the back camera
        // 0.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The flash-mode key is taken out of camera 1's parameters before the booth opens, and the
        // camera is released before the activity is built.
        Camera frontCamera = Camera.open(1);
        frontCamera.getParameters().remove("flash-mode");
        frontCamera.release();
        View booth = openPhotoBoothTab();

        // The swap comes first, so the flash button acts on the front camera.
        booth.findViewById(R.id.swapButton).performClick();
        booth.findViewById(R.id.flashButton).performClick();
        // A visible take-photo button shows the booth is still usable after the flash press.
        assertEquals(View.VISIBLE, booth.findViewById(R.id.takePhotoButton).getVisibility());
    }

    @Test
    public void photoThatCannotBeSavedIsToldOfAndTheBoothGoesOn() throws Exception {
        // The booth opens before storage is broken, so only the save after the shot meets the
        // failure.
        View booth = openPhotoBoothTab();
        // The folder for the photos can't be made: its name leads into a file, as storage that
        // refuses the folder.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(pictures, "notes.txt");
        // Fails if notes.txt is already there, which keeps the set-up known.
        assertTrue(file.createNewFile());
        // The Triptale folder's name becomes a link to a path under a regular file, so the folder
        // can't be created there.
        Files.createSymbolicLink(new File(pictures, "Triptale").toPath(), new File(file, "Triptale").toPath());

        booth.findViewById(R.id.takePhotoButton).performClick();
        // The test waits for this exact toast text, which is shown on the failed save.
        idleUntil(() -> ShadowToast.showedToast("Can't create directory to save image."));
        // A further idle runs anything posted after the toast, before the check that no photo is
        // shown.
        shadowOf(activity.getMainLooper()).idle();
        assertNull(((ImageView) booth.findViewById(R.id.currentPhotoImageView)).getDrawable());
        // Cancel must bring back the take-photo button, i.e. the booth can take another shot.
        booth.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.VISIBLE, booth.findViewById(R.id.takePhotoButton).getVisibility());
    }

    /**
     * Each of red, green and blue must be within 39 of the expected value, and alpha is ignored;
     * e.g. for blue (0, 0, 255), a pixel of (30, 10, 230) passes and (45, 0, 255) fails. The
     * message is the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
