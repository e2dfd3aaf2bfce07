/*
 * Runs a photo booth screen: a camera preview, a photo taken with it or picked from the gallery,
 * stickers laid over the photo, and sharing of the combined image. A capture goes from takePicture
 * to _mPicture, then to SaveImageTask, which writes the JPEG on a background thread;
 * loadPhotoFromFile then orients it, crops it square and puts it in _currentPhotoImageView. Two
 * groups of controls, for the camera and for editing, are swapped, and an empty photo view is the
 * test for camera mode in onResume and onTabReselected. windowSize and _generatedBitmap are filled
 * while the view is created and are read later by the sticker buttons. Sharing snapshots the
 * layout to a cache file and sends it through a FileProvider uri.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.CameraPreview;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaFontHelper;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.BorderedImageButton;
import com.pelretec.panda.views.CircleImageButton;
import com.pelretec.panda.views.StickerHolderView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.triptale.base.R;

public class PhotoBoothFragment extends PandaFragment implements PandaTabFragment {

    /**
     * Filled in onCreateView; its x, the screen width, sets the side of the square photo area and
     * the longer side of each placed sticker.
     */
    final Point windowSize = new Point();
    /**
     * Request code sent with the gallery pick and matched in onActivityResult; SAVE_PHOTO there
     * only logs.
     */
    private static final int SELECT_PHOTO = 100;
    private static final int SAVE_PHOTO = 101;
    /**
     * Looked up as "city_sticker.png" in the density-specific assets, or else as a drawable of the
     * same name.
     */
    private static final String CITY_STICKER_NAME = "city_sticker";
    private CameraPreview _preview;
    /**
     * Display density, used to turn the 62 dp sticker button size into pixels.
     */
    private float _density;
    private CircleImageButton _takePhotoButton;
    private ImageButton _swapButton;
    private ImageButton _flashButton;
    private ImageButton _cameraRollButton;
    private ImageButton _cancelButton;
    private Button _shareButton;

    private ImageView _currentPhotoImageView;

    /**
     * Location sticker, with the section name drawn on it. It stays null when there is no current
     * section or no background image, and then no city button is made.
     */
    private Bitmap _generatedBitmap = null;

    private TableRow _stickerTableRow;

    /**
     * Passed as the JPEG callback of takePicture, so data holds the encoded JPEG. Saving runs off
     * the main thread, and the photo view is filled only when that task finishes.
     */
    Camera.PictureCallback _mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            new SaveImageTask().execute(data);

            // The preview is stopped right away and the edit controls are shown while the file is
            // still being written.
            _preview.stopCamera();
            PhotoBoothFragment.this.setCameraControlsHidden(true);
            PhotoBoothFragment.this.setEditControlsHidden(false);
            Log.d("photoBooth", "taken!");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Layout, view and drawable ids throughout are looked up by name through
        // MainActivity.ResourceNamed.
        View view = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_photo_booth"), container, false);

        _density = getActivity().getResources().getDisplayMetrics().density;

        _preview = (CameraPreview) view.findViewById(MainActivity.ResourceNamed("id/cameraSurfaceView"));
        // The preview must be given the activity before startCamera or swapCamera is called on it.
        _preview.initialize(getActivity());

        final StickerHolderView stickerHolderView = (StickerHolderView) view.findViewById(MainActivity.ResourceNamed("id/stickerHolderView"));
        _stickerTableRow = (TableRow) view.findViewById(MainActivity.ResourceNamed("id/stickerTableRow"));

        // Needs _stickerTableRow, which is why the row is looked up first: the sticker buttons are
        // added to it here, once per view creation.
        generateStickers(stickerHolderView);

        _takePhotoButton = (CircleImageButton) view.findViewById(MainActivity.ResourceNamed("id/takePhotoButton"));
        _takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both groups are hidden while the capture runs so that neither can be tapped; the
                // picture callback shows the edit controls again.
                PhotoBoothFragment.this.setCameraControlsHidden(true);
                PhotoBoothFragment.this.setEditControlsHidden(true);
                if (_preview.getCamera() != null)
                    _preview.getCamera().takePicture(null, null, _mPicture);
            }
        });

        _swapButton = (ImageButton) view.findViewById(MainActivity.ResourceNamed("id/swapButton"));
        _swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The other camera may report a different flash mode, so the icon is refreshed
                // afterwards.
                _preview.swapCamera();
                updateButtons();
            }
        });

        _flashButton = (ImageButton) view.findViewById(MainActivity.ResourceNamed("id/flashButton"));
        _flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A camera that could not be opened, or one without flash (null mode), has no
                // flash to cycle.
                if (_preview.getCamera() == null) return;
                Camera.Parameters parms = _preview.getCamera().getParameters();
                String flash = parms.getFlashMode();
                if (flash == null) return;
                // Cycles off, auto, on, off; any other mode is left as it is but is still written
                // back.
                if (flash.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    parms.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                } else if (flash.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parms.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                } else if (flash.equals(Camera.Parameters.FLASH_MODE_ON)) {
                    parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                // getParameters returns a copy, so the change takes effect only once it is passed
                // back through setParameters.
                _preview.getCamera().setParameters(parms);

                updateButtons();
            }
        });

        _cameraRollButton = (ImageButton) view.findViewById(MainActivity.ResourceNamed("id/cameraRollButton"));
        _cameraRollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released before the picker opens; the chosen image arrives in
                // onActivityResult under SELECT_PHOTO.
                _preview.stopCamera();

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        _cancelButton = (ImageButton) view.findViewById(MainActivity.ResourceNamed("id/cancelButton"));
        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the drawable matters: the empty photo view is what onResume and
                // onTabReselected take to mean camera mode.
                stickerHolderView.removeAllStickers();
                _currentPhotoImageView.setImageDrawable(null);
                PhotoBoothFragment.this.setCameraControlsHidden(false);
                PhotoBoothFragment.this.setEditControlsHidden(true);
                _preview.startCamera();
                updateButtons();
            }
        });

        _shareButton = (Button) view.findViewById(MainActivity.ResourceNamed("id/shareButton"));
        PandaFontHelper.setFontToTextView(getActivity(), _shareButton, PandaFontHelper.FontKind.REGULAR);
        _shareButton.setText(_shareButton.getText().toString().toUpperCase());
        _shareButton.setCompoundDrawablePadding(30);
        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides every control and snapshots the layout, so the image holds only the photo
                // and the stickers.
                Bitmap shareBitmap = generateFlattendImage();

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");

                File cachePath = PandaApplication.getContext().getCacheDir();

                // A fixed name in the cache directory, so each share replaces the previous file.
                File newFile = new File(cachePath, "photoBoothImage.jpg");
                try {
                    FileOutputStream stream = new FileOutputStream(newFile);
                    // Quality 100. If writing fails, the error is printed and the share still goes
                    // ahead with whatever file exists.
                    shareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileProvider provider = new FileProvider();

                // The package name is used as the authority; FileProvider resolves the uri only
                // for a provider declared with that authority.
                Uri contentUri = FileProvider.getUriForFile(PandaApplication.getContext(), getActivity().getPackageName(), newFile);

                share.putExtra(Intent.EXTRA_STREAM, contentUri);

                startActivity(Intent.createChooser(share, "share"));
            }
        });

        _currentPhotoImageView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/currentPhotoImageView"));

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        // windowSize is kept in the field because the sticker click handlers size stickers from it
        // later.
        display.getSize(windowSize);
        int width = windowSize.x;

        View cameraBlocker = view.findViewById(MainActivity.ResourceNamed("id/cameraBlocker"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraBlocker.getLayoutParams();
        // Moves the blocker's top edge down by the screen width, so it begins just below the
        // square photo area; on a 1080 px wide screen it starts at y = 1080.
        params.setMargins(0, width, 0, 0);

        cameraBlocker.setLayoutParams(params);


        RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) _currentPhotoImageView.getLayoutParams();
        // Sets the photo view's height to the screen width, making it a width by width square.
        photoParams.height = width;
        _currentPhotoImageView.requestLayout();

        return view;
    }

    /**
     * Builds the location sticker first, so _generatedBitmap is set before it is added to the map.
     * It is stored under the null key, which HashMap allows, and the sorting in makeStickerButtons
     * keeps that key first.
     */
    private void generateStickers(StickerHolderView stickerHolderView) {

        TTSection currentSection = null;
        try {
            // If the database lookup fails, the section stays null and no city sticker is made.
            currentSection = getPandaDbHelper().getSectionDao().currentSection();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (currentSection != null) {
            generateLocationSticker(currentSection);
        }
        HashMap<String, Bitmap> stickersHm = loadGenericStickers();

        if (_generatedBitmap != null) {
            stickersHm.put(null, _generatedBitmap);
        }

        makeStickerButtons(stickersHm, stickerHolderView);
    }

    /**
     * Prefers the asset that matches the screen density and falls back to the drawable resource;
     * if neither loads, no sticker is made.
     */
    private void generateLocationSticker(TTSection currentSection) {
        Bitmap bgBitmap = null;

        String assetFilename = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), CITY_STICKER_NAME + ".png");
        if (assetFilename != null) {
            bgBitmap = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), assetFilename);
        } else {
            try {
                bgBitmap = BitmapFactory.decodeResource(this.getResources(), MainActivity.ResourceNamed("@drawable/" + CITY_STICKER_NAME));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bgBitmap != null) {
            customizeLocationSticker(bgBitmap, currentSection);
        }
    }

    private void customizeLocationSticker(Bitmap backgroundBitmap, TTSection currentSection) {

        // A blank bitmap with the background's size and config, so the composite has the same
        // dimensions as the source image.
        Bitmap bmBase = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), backgroundBitmap.getConfig());
        Canvas canvas = new Canvas(bmBase);

        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setShadowLayer(3f, 1f, 1f, 0xffcccccc);
        paintText.setAntiAlias(true);
        paintText.setTextSize(75);
        paintText.setTextAlign(Paint.Align.CENTER);

        int xPos = (canvas.getWidth() / 2);
        // The baseline that centres the text vertically on the line at two thirds of the height.
        // The integer division happens before the multiplication: a height of 301 gives 301 / 3 *
        // 2 = 200. With an ascent of -70 and a descent of 18, the offset is -(18 - 70) / 2 = 26,
        // so yPos = 226.
        int yPos = (int) ((canvas.getHeight() / 3 * 2) - ((paintText.descent() + paintText.ascent()) / 2));
        canvas.save();
        canvas.drawColor(Color.TRANSPARENT);
        // The background is drawn first and the name on top of it.
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        // The text size is fixed at 75 px whatever the bitmap's width.
        canvas.drawText(currentSection.name.toUpperCase(), xPos, yPos, paintText);

        canvas.restore();
        _generatedBitmap = bmBase;
    }

    /**
     * Looks in the asset root for names that start with "sticker" and end with "_thump", ignoring
     * case, and keys them by the full asset name. Only when no asset matches does it scan the
     * R.drawable fields by reflection, using the same pattern.
     */
    private HashMap<String, Bitmap> loadGenericStickers() {
        List<String> stickerList = new ArrayList<String>();
        HashMap<String, Bitmap> stickerBitmapHashMap = new HashMap<String, Bitmap>();

        try {
            // An IOException leaves the list empty, which leads straight to the drawable fallback.
            stickerList = Arrays.asList(getResources().getAssets().list(""));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (stickerList.size() > 0) {
            for (String stickerName : stickerList) {
                if (stickerName.toLowerCase().startsWith("sticker") && stickerName.toLowerCase().endsWith("_thump")) {
                    Bitmap stickerBitmap = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), stickerName);
                    stickerBitmapHashMap.put(stickerName, stickerBitmap);
                }
            }
        }

        if (stickerBitmapHashMap.size() <= 0) {

            Field[] drawables = R.drawable.class.getFields();

            for (Field f : drawables) {
                try {
                    if (f.getName().toLowerCase().startsWith("sticker") && f.getName().toLowerCase().endsWith("_thump")) {
                        Bitmap stickerBitmap = BitmapFactory.decodeResource(this.getResources(), MainActivity.ResourceNamed("@drawable/" + f.getName()), null);
                        // Cuts the key at the first underscore: "sticker3_thump" becomes
                        // "sticker3".
                        String truncatedString = f.getName().substring(0, f.getName().indexOf("_"));
                        // Zero-pads a single digit so that string sorting keeps numeric order. For
                        // "sticker3", the first "r" is at index 6 and substring(6, 7) is "r", of
                        // length 1, so a 0 is inserted at index 7, giving "sticker03". For
                        // "sticker12", substring(6, 8) is "r1", so the key is left as it is.
                        if (truncatedString.substring(truncatedString.indexOf("r"), truncatedString.length() - 1).length() == 1) {
                            truncatedString = new StringBuilder(truncatedString).insert(truncatedString.indexOf("r") + 1, "0").toString();
                        }
                        stickerBitmapHashMap.put(truncatedString, stickerBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return stickerBitmapHashMap;
    }

    /**
     * Adds one bordered 62 dp button per map entry to the sticker row, in sorted key order. Each
     * key's entry is found by a linear scan of the entry set. Nothing is added for an empty map.
     */
    private void makeStickerButtons(HashMap<String, Bitmap> stickerHashMap, final StickerHolderView stickerHolderView) {

        Set<Map.Entry<String, Bitmap>> set = stickerHashMap.entrySet();

        if (stickerHashMap.size() > 0) {
            //sort keys
            List<String> keys = new ArrayList<String>(stickerHashMap.keySet());

            // The location sticker is stored under a null key; keep it first.
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Null sorts before every name, and the rest follow natural string order, e.g.
                    // null, "sticker03", "sticker12".
                    if (lhs == null) return rhs == null ? 0 : -1;
                    if (rhs == null) return 1;
                    return lhs.compareTo(rhs);
                }
            });

            for (final String stickerKey : keys) {
                Map.Entry<String, Bitmap> stickerEntry = null;

                for (Map.Entry<String, Bitmap> temp_entry : set) {
                    // TextUtils.equals treats two nulls as equal, which is how the entry under the
                    // null key is found.
                    if (TextUtils.equals(temp_entry.getKey(), stickerKey)) {
                        stickerEntry = temp_entry;
                    }
                }
                if (stickerEntry != null) {
                    BitmapDrawable stickerButtonDrawable = new BitmapDrawable(PandaApplication.getContext().getResources(), stickerEntry.getValue());

                    BorderedImageButton stickerButton = new BorderedImageButton(getActivity());
                    stickerButton.setImageDrawable(stickerButtonDrawable);
                    stickerButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    stickerButton.setBackgroundColor(Color.TRANSPARENT);

                    // The button is added before its layout params are read, because addView
                    // assigns default params and they are null until then.
                    _stickerTableRow.addView(stickerButton);

                    ViewGroup.LayoutParams lp = stickerButton.getLayoutParams();
                    // For example, a density of 2.0 gives 124 px buttons.
                    lp.height = (int) (62 * _density);
                    lp.width = (int) (62 * _density);

                    stickerButton.setLayoutParams(lp);
                    // TableRow's layout params extend MarginLayoutParams, so this cast holds for
                    // children of the row.
                    ViewGroup.MarginLayoutParams stickerButtonMarginParams = (ViewGroup.MarginLayoutParams) stickerButton.getLayoutParams();
                    stickerButtonMarginParams.setMargins(5, 0, 5, 0);
                    stickerButton.requestLayout();

                    setButtonOnClickListener(stickerButton, stickerEntry.getKey(), stickerHolderView);
                }
            }
        }
    }

    /**
     * On click the sticker is loaded again by name rather than reused from the button thumbnail.
     * The null key instead takes the generated city bitmap. The picked bitmap is scaled so that
     * its longer side equals the screen width and is then handed to the sticker holder.
     */
    private void setButtonOnClickListener(BorderedImageButton stickerButton, final String stickerKey, final StickerHolderView stickerHolderView) {
        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city sticker (null key) is the bitmap made from the section name.
                Bitmap stickerBitmap = _generatedBitmap;
                if (stickerKey != null) {
                    String stickerName = stickerKey;
                    // Undoes the padding from loadGenericStickers: in "sticker03" the character
                    // after the first "r" is '0', so it is deleted, giving "sticker3". Keys that
                    // come from assets keep their full names.
                    if (stickerKey.charAt(stickerKey.indexOf("r") + 1) == '0') {
                        stickerName = new StringBuilder(stickerKey).deleteCharAt(stickerKey.indexOf("r") + 1).toString();
                    }
                    if (stickerName != null) {
                        // Assets are tried first, and drawables only if the asset lookup returns
                        // null.
                        stickerBitmap = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), stickerName);
                        if (stickerBitmap == null) {
                            stickerBitmap = PandaImageHandler.tryGetBitmapFromDrawables(PandaApplication.getContext(), stickerName);
                        }
                    }
                }

                if (stickerBitmap != null) {
                    float origWidth = stickerBitmap.getWidth();
                    float origHeight = stickerBitmap.getHeight();

                    int width;
                    int height;

                    // The longer side is fitted to the screen width and the aspect ratio is kept.
                    // With a width of 1080, a 400x200 sticker becomes 1080x540, and a 200x400
                    // sticker becomes 540x1080.
                    if (origWidth > origHeight) {
                        width = windowSize.x;
                        height = (int) ((float) windowSize.x * (origHeight / origWidth));
                    } else {
                        width = (int) ((float) windowSize.x * (origWidth / origHeight));
                        height = windowSize.x;
                    }

                    // The city sticker is shown at 0.75, the others at 0.25.
                    float bgScale = (stickerKey != null) ? 0.25f : 0.75f;
                    stickerHolderView.addStickerFromBitmap(Bitmap.createScaledBitmap(stickerBitmap, width, height, true), bgScale);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean resumed = false;
        // The camera is restarted only when no photo is loaded and this fragment is the tab on
        // screen. In every other case the edit controls are shown and the camera controls are
        // hidden.
        if (_currentPhotoImageView.getDrawable() == null &&
                getActivity() instanceof TabActivity &&
                ((TabActivity) getActivity()).getCurrentlyDisplayedFragmentName().equalsIgnoreCase(getFragmentName())) {
            _preview.startCamera();
            setCameraControlsHidden(false);
            setEditControlsHidden(true);
            resumed = true;
            updateButtons();
        }
        if (!resumed) {
            setCameraControlsHidden(true);
            setEditControlsHidden(false);
        }
    }

    @Override
    public void onPause() {
        // The camera is released before the fragment finishes pausing.
        _preview.stopCamera();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && !isVisibleToUser) {
        }
    }

    /**
     * Clears the sticker selection and hides both control groups so the drawing cache captures
     * only the photo and the stickers. It then crops the top width by width square and shows the
     * edit controls again.
     */
    private Bitmap generateFlattendImage() {

        final RelativeLayout baseLayout = (RelativeLayout) getView().findViewById(MainActivity.ResourceNamed("id/baseLayout"));
        final StickerHolderView stickerHolderView = (StickerHolderView) getView().findViewById(MainActivity.ResourceNamed("id/stickerHolderView"));

        stickerHolderView.clearSelection();
        setCameraControlsHidden(true);
        setEditControlsHidden(true);
        baseLayout.setDrawingCacheEnabled(true);
        // Copied before the cache is disabled, because disabling it destroys the cached bitmap.
        Bitmap shareBitmap = Bitmap.createBitmap(baseLayout.getDrawingCache());
        baseLayout.setDrawingCacheEnabled(false);

        int newDimension = shareBitmap.getWidth();
        // Requires the layout to be at least as tall as it is wide; otherwise createBitmap throws
        // because the crop would leave the source.
        shareBitmap = Bitmap.createBitmap(shareBitmap, 0, 0, newDimension, newDimension);
        setCameraControlsHidden(true);
        setEditControlsHidden(false);

        return shareBitmap;
    }

    /**
     * Returns the largest power of two that still leaves width / 2 / result above reqWidth. For
     * width 4000 and reqWidth 1000: 2000 / 1 > 1000 gives 2, and 2000 / 2 = 1000 is not greater,
     * so the result is 2. Widths at or below reqWidth give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        // Raw width of image
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth) {
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps
            // the halved width larger than the requested width.
            while ((halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // With no photo loaded, the camera is reopened only if none is open, and the preview
        // layout is reloaded before it starts.
        if (_currentPhotoImageView.getDrawable() == null) {
            if (_preview.getCamera() == null) {
                _preview.reloadPreviewLayout();
                _preview.startCamera();
                updateButtons();
            }
            setCameraControlsHidden(false);
            setEditControlsHidden(true);
        } else {
            setCameraControlsHidden(true);
            setEditControlsHidden(false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // _preview is set only in onCreateView, hence the null check.
        if (_preview != null)
            _preview.stopCamera();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // Unlike a camera capture, the picked image is shown as decoded, with no EXIF
                    // rotation and no square crop.
                    Uri selectedImage = imageReturnedIntent.getData();
                    InputStream imageStream = null;
                    try {
                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        break;
                    }
                    Bitmap selectedImageBitmap = BitmapFactory.decodeStream(imageStream);
                    Drawable selectedImageDrawable = new BitmapDrawable(getResources(), selectedImageBitmap);
                    _currentPhotoImageView.setImageDrawable(selectedImageDrawable);

                    setCameraControlsHidden(true);
                    setEditControlsHidden(false);
                }
                break;
            case SAVE_PHOTO:
                Log.d("photobooth", "result");
                break;
        }
    }

    /**
     * Decodes the saved file, reads its EXIF orientation from the uri's path, and combines that
     * with the preview's display orientation and a mirror for the front camera. The result is then
     * cropped to a square at the top left.
     */
    private void loadPhotoFromFile(Uri selectedImage) {

        try {
            InputStream imageStream = getActivity().getContentResolver().openInputStream(selectedImage);

            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap unorientedBitmap = BitmapFactory.decodeStream(imageStream, null, options);

            if (unorientedBitmap != null) {
                // getPath works here because the caller passes a file uri built with Uri.fromFile.
                ExifInterface ei = new ExifInterface(selectedImage.getPath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // The default rotation. Each EXIF case adds its own angle modulo 360; for example,
                // a display orientation of 90 with ROTATE_90 gives 180.
                int rotation = (_preview.getCameraDisplayOrientation() + 0) % 360;
                boolean flipHor = false;
                boolean flipVer = false;

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(_preview.getCurrentCameraId(), info);

                // Front camera images are mirrored horizontally in every case; the flip cases set
                // flipHor or flipVer on top of that.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    flipHor = true;

                Bitmap rotatedBitmap;

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = (_preview.getCameraDisplayOrientation() + 90) % 360;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = (_preview.getCameraDisplayOrientation() + 180) % 360;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = (_preview.getCameraDisplayOrientation() + 270) % 360;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        flipHor = true;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        flipVer = true;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        rotation = (_preview.getCameraDisplayOrientation() + 270) % 360;
                        flipVer = true;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        rotation = (_preview.getCameraDisplayOrientation() + 90) % 360;
                        flipVer = true;
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    default:
                        rotatedBitmap = transform(unorientedBitmap, rotation, flipHor, flipVer);
                        break;
                }
                // The square side is the shorter decoded dimension, e.g. 3000 for a 4000x3000
                // image. A rotation in steps of 90 degrees only swaps width and height, so the
                // crop still fits the rotated bitmap.
                int squareSize = options.outWidth;
                if (options.outWidth < options.outHeight)
                    squareSize = options.outWidth;
                else
                    squareSize = options.outHeight;
                if (rotatedBitmap != null) {
                    Bitmap squareMappedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, squareSize, squareSize);
                    Drawable selectedImageDrawable = new BitmapDrawable(getResources(), squareMappedBitmap);
                    _currentPhotoImageView.setImageDrawable(selectedImageDrawable);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * preScale puts the flip before the rotation, so pixels are mirrored first and then rotated.
     * createBitmap then fits the result to the transformed bounds, with filtering on.
     */
    private Bitmap transform(Bitmap source, float rotation, boolean flipHor, boolean flipVer) {

        Matrix matrix = new Matrix();
        if (rotation != 0)
            matrix.postRotate(rotation);
        if (flipHor || flipVer)
            matrix.preScale(flipHor ? -1f : 1f, flipVer ? -1f : 1f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //UI
    void setCameraControlsHidden(Boolean value) {

        // INVISIBLE rather than GONE, so the buttons keep their place in the layout; the flash
        // icon is refreshed each time.
        int visibility = View.VISIBLE;

        if (value) {
            visibility = View.INVISIBLE;
        }

        _takePhotoButton.setVisibility(visibility);
        _swapButton.setVisibility(visibility);
        _flashButton.setVisibility(visibility);
        _cameraRollButton.setVisibility(visibility);
        updateButtons();
    }

    /**
     * Shows or hides the cancel and share buttons the same way as the camera controls, keeping
     * their layout space, and then refreshes the flash icon.
     */
    void setEditControlsHidden(Boolean value) {
        int visibility = View.VISIBLE;

        if (value) {
            visibility = View.INVISIBLE;
        }

        _cancelButton.setVisibility(visibility);
        _shareButton.setVisibility(visibility);
        updateButtons();
    }

    /**
     * Picks the flash icon for the camera's current mode; any other mode sets a null icon. With no
     * open camera or no flash mode, the icon is left as it is.
     */
    void updateButtons() {

        if (_preview.getCamera() != null) {
            Camera.Parameters parms = _preview.getCamera().getParameters();
            String flash = parms.getFlashMode();
            if (flash != null) {

                Drawable flashIcon = null;

                if (flash.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashIcon = PandaApplication.getContext().getResources().getDrawable(MainActivity.ResourceNamed("drawable/photoboothflashoff"));
                } else if (flash.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashIcon = PandaApplication.getContext().getResources().getDrawable(MainActivity.ResourceNamed("drawable/photoboothflashauto"));
                } else if (flash.equals(Camera.Parameters.FLASH_MODE_ON)) {
                    flashIcon = PandaApplication.getContext().getResources().getDrawable(MainActivity.ResourceNamed("drawable/photoboothflash"));
                }

                _flashButton.setImageDrawable(flashIcon);
            }
        }
    }

    /**
     * Writes the captured JPEG bytes to one fixed file in a subfolder of the public Pictures
     * directory, and then loads that file into the photo view on the main thread.
     */
    private class SaveImageTask extends AsyncTask<byte[], Void, Void> {

        private File outFile;

        @Override
        protected Void doInBackground(byte[]... data) {
            FileOutputStream out = null;

            try {

                File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                File dir = new File(sdCard.getAbsolutePath() + "/Triptale");

                // If the folder is missing and cannot be made, the task returns before outFile is
                // set, and onPostExecute shows the toast.
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Log.d("PHOTO", "Can't create directory to save image.");
                        return null;
                    }
                }

                // The same file name each time, so every capture replaces the last one.
                outFile = new File(dir, "TriptalePhotobooth.jpg");

                out = new FileOutputStream(outFile);
                // The bytes are written unchanged, so the camera's EXIF orientation stays in the
                // file for loadPhotoFromFile to read.
                out.write(data[0]);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the main thread, so it can update the photo view and show a toast.
            // Without an output file the directory could not be created.
            if (outFile == null) {
                Toast.makeText(getActivity(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
                return;
            }
            // The file uri gives loadPhotoFromFile a plain path that ExifInterface can open.
            loadPhotoFromFile(Uri.fromFile(outFile));
        }
    }
}
