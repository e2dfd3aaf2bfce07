/*
 * Lets the user place bitmap stickers on a canvas and move, rotate, scale, mirror or delete them
 * by touch. Stickers live in a list drawn in order, so the last one is on top; each stores its
 * centre, scale, rotation in degrees and a flip flag. A touch down maps the finger into each
 * sticker's upright frame, topmost first, to pick a sticker and a gesture: the bottom-right corner
 * rotates and scales, top-right removes, bottom-left flips, and the body drags. Move events then
 * update the chosen sticker. onDraw redraws all stickers, plus a dashed outline and three corner
 * handles around the selection.
 */
package com.pelretec.panda.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.StickerModel;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class StickerHolderView extends View {

    /**
     * Paint order. Hit testing walks this list from the end, so the sticker drawn last wins a
     * touch.
     */
    private List<StickerModel> stickers = new ArrayList<StickerModel>();

    /**
     * Touch position of the previous event, updated at the end of every onTouchEvent call. Drag
     * deltas are measured from it.
     */
    private Point movePoint = new Point();
    private Point moveDelta = new Point();

    private StickerModel selectedSticker = null;
    /**
     * COUNT serves as "no gesture" after a miss or after clearSelection.
     */
    private GestureType currentGestureType = GestureType.MOVE;

    private static enum GestureType {
        MOVE,
        ROTATE,
        CLOSE,
        FLIP,
        COUNT
    }

    private final boolean DRAW_DEBUG_LINES = false;

    /**
     * Negated rotation captured when a rotate gesture starts, in degrees.
     */
    float _lastRotation;
    float _lastScale = 1f;
    /**
     * Reference point for rotating. It holds the finger position at gesture start, or the point
     * the starting distance is measured to when a sticker is added.
     */
    Point _controlButtonStartPoint = new Point(0, 0);
    /**
     * Handles are drawn as 90 px squares. Hit zones extend 1.5 times this value, 67.5 units,
     * either side of each corner in the sticker's unscaled frame.
     */
    final float _halfButtonSize = 45f;

    public StickerHolderView(Context context) {
        super(context);
    }

    public StickerHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerHolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs the view to be laid out, since the position and reference point come from getWidth and
     * getHeight. The sticker is centred horizontally and its y is set to the same value as x, so
     * in a 1080-wide view it sits at (540, 540). It also becomes the selection.
     */
    public void addStickerFromBitmap(Bitmap imageBitmap, float defaultScale) {
        StickerModel stickerModel = new StickerModel();

        stickerModel.imageBitmap = imageBitmap;

        stickerModel.position.x = getWidth() / 2;
        stickerModel.position.y = stickerModel.position.x;

        // Above a scale of 0.5 the point is the scale times the view size; otherwise it is half
        // that. For example, scale 0.4 in a 1000 by 800 view gives (200, 160).
        if (defaultScale > 0.5f) {
            _controlButtonStartPoint = new Point((int) (defaultScale * getWidth()), (int) (defaultScale * getHeight()));
        } else {
            _controlButtonStartPoint = new Point((int) ((defaultScale / 2) * getWidth()), (int) ((defaultScale / 2) * getHeight()));
        }

        stickerModel.scale = defaultScale;

        Point imageLocation = stickerModel.position;
        // Set only when the model's value is negative. Once set, a rotate gesture computes scale
        // as the finger's distance from the centre divided by this distance.
        if (stickerModel.scaleStartingDistance < 0) {
            stickerModel.scaleStartingDistance = getDistance(imageLocation, _controlButtonStartPoint);
        }

        stickerModel.rotation = 0;
        stickerModel.flipped = false;

        stickers.add(stickerModel);
        selectedSticker = stickerModel;

        this.invalidate();
    }

    /**
     * Hides the outline and handles on the next draw; the stickers themselves stay.
     */
    public void clearSelection() {
        selectedSticker = null;
        currentGestureType = GestureType.COUNT;
        this.invalidate();

    }

    public void removeAllStickers() {
        stickers.clear();
        selectedSticker = null;
        this.invalidate();
    }

    /**
     * Walks from the top sticker down and stops at the first hit. Each miss resets the selection
     * to none before the next sticker is tried, so a touch outside every sticker leaves nothing
     * selected. Handle zones are tested before the body, so a touch near a corner picks the handle
     * even when it lands inside the image.
     */
    private void updateStickerAndGestureTypeFromPoint(Point point) {
        ListIterator<StickerModel> li = stickers.listIterator(stickers.size());

        while (li.hasPrevious()) {
            StickerModel sticker = li.previous();

            float[] translatedPoints = {(float) point.x, (float) point.y};

            // The inverse matrix undoes the sticker's scale and rotation about its centre. This
            // lets the tests below compare against the upright, unscaled bitmap rectangle around
            // position.
            Matrix matrix = getInverseMatrixForSticker(sticker);
            matrix.mapPoints(translatedPoints);

            Point translatedPoint = new Point((int) translatedPoints[0], (int) translatedPoints[1]);

            // For a 200 by 100 bitmap centred at (540, 540), this bottom-right zone spans x from
            // 572.5 to 707.5 and y from 522.5 to 657.5 in that frame.
            if (
                    translatedPoint.x >= sticker.position.x + sticker.imageBitmap.getWidth() / 2 - _halfButtonSize * 1.5
                            && translatedPoint.x <= sticker.position.x + sticker.imageBitmap.getWidth() / 2 + _halfButtonSize * 1.5
                            && translatedPoint.y >= sticker.position.y + sticker.imageBitmap.getHeight() / 2 - _halfButtonSize * 1.5
                            && translatedPoint.y <= sticker.position.y + sticker.imageBitmap.getHeight() / 2 + _halfButtonSize * 1.5) {
                // bottomRight
                selectedSticker = sticker;
                currentGestureType = GestureType.ROTATE;
                break;
            } else if (
                    translatedPoint.x >= sticker.position.x + sticker.imageBitmap.getWidth() / 2 - _halfButtonSize * 1.5
                            && translatedPoint.x <= sticker.position.x + sticker.imageBitmap.getWidth() / 2 + _halfButtonSize * 1.5
                            && translatedPoint.y >= sticker.position.y - sticker.imageBitmap.getHeight() / 2 - _halfButtonSize * 1.5
                            && translatedPoint.y <= sticker.position.y - sticker.imageBitmap.getHeight() / 2 + _halfButtonSize * 1.5) {
                // topRight
                selectedSticker = sticker;
                currentGestureType = GestureType.CLOSE;
                break;
            } else if (
                    translatedPoint.x >= sticker.position.x - sticker.imageBitmap.getWidth() / 2 - _halfButtonSize * 1.5
                            && translatedPoint.x <= sticker.position.x - sticker.imageBitmap.getWidth() / 2 + _halfButtonSize * 1.5
                            && translatedPoint.y >= sticker.position.y + sticker.imageBitmap.getHeight() / 2 - _halfButtonSize * 1.5
                            && translatedPoint.y <= sticker.position.y + sticker.imageBitmap.getHeight() / 2 + _halfButtonSize * 1.5) {
                // bottomLeft
                selectedSticker = sticker;
                currentGestureType = GestureType.FLIP;
                break;
            } else if (
                    translatedPoint.x >= sticker.position.x - sticker.imageBitmap.getWidth() / 2
                            && translatedPoint.x <= sticker.position.x + sticker.imageBitmap.getWidth() / 2
                            && translatedPoint.y >= sticker.position.y - sticker.imageBitmap.getHeight() / 2
                            && translatedPoint.y <= sticker.position.y + sticker.imageBitmap.getHeight() / 2) {
                // middle
                selectedSticker = sticker;
                currentGestureType = GestureType.MOVE;
                break;
            } else {
                selectedSticker = null;
                currentGestureType = GestureType.COUNT;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels.
        Point touchPoint = new Point((int) event.getX(), (int) event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i("stickerHolder", "ACTION_DOWN");
                // Clearing the delta makes the shared move step after the switch a no-op for the
                // down event.
                moveDelta.x = 0;
                moveDelta.y = 0;

                updateStickerAndGestureTypeFromPoint(touchPoint);

                if (selectedSticker != null) {
                    switch (currentGestureType) {
                        case MOVE:
                            Log.i("stickerHolder", "- MOVE");

                            break;
                        case ROTATE:
                            // Rotation is stored negated so the move handler can add the swept
                            // angle to the sticker's starting rotation.
                            _lastScale = 1;
                            _lastRotation = -selectedSticker.rotation;

                            // The start point is replaced by this touch. The starting distance
                            // below is still set only if negative, so an existing value is kept.
                            _controlButtonStartPoint = touchPoint;

                            Point imageLocation = selectedSticker.position;
                            if (selectedSticker.scaleStartingDistance < 0) {
                                selectedSticker.scaleStartingDistance = getDistance(imageLocation, _controlButtonStartPoint);
                            }

                            Log.i("stickerHolder", "- ROTATE");
                            break;
                        case CLOSE:
                            // Removal happens on touch down, so later move events in the same
                            // gesture find no selection.
                            stickers.remove(selectedSticker);
                            selectedSticker = null;
                            break;
                        case FLIP:
                            // Toggles on each touch down. It mirrors only the drawn bitmap; the
                            // handles and hit zones keep their positions.
                            selectedSticker.flipped = !selectedSticker.flipped;
                            break;
                    }
                }

                this.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedSticker != null) {
                    switch (currentGestureType) {
                        case MOVE:
                            // Only the delta since the previous event is computed here; it is
                            // applied after the switch.
                            moveDelta.x = touchPoint.x - movePoint.x;
                            moveDelta.y = touchPoint.y - movePoint.y;
                            break;
                        case ROTATE:
                            Point imageLocation = selectedSticker.position;
                            Point buttonLocation = touchPoint;
                            // Scale is absolute, not cumulative. With a starting distance of 200
                            // and the finger 300 px from the centre, scale becomes 1.5.
                            final float currentDistance = getDistance(imageLocation, buttonLocation);
                            float scale = (currentDistance / selectedSticker.scaleStartingDistance);

                            _lastScale = scale;
                            selectedSticker.scale = scale;

                            // Angle the finger has swept around the sticker centre since touch
                            // down, taken as the difference of two atan2 angles. Because the y
                            // axis points down, a positive value is clockwise, which matches
                            // Canvas rotation.
                            float currentRotation = (float) (Math.atan2(buttonLocation.y - imageLocation.y,
                                    buttonLocation.x - imageLocation.x) -
                                    Math.atan2(_controlButtonStartPoint.y - imageLocation.y,
                                            _controlButtonStartPoint.x - imageLocation.x));
                            currentRotation = (float) (currentRotation * 180 / Math.PI);
                            // Equals the starting rotation plus the swept angle. A sticker at 30
                            // degrees dragged through 90 degrees ends at 120.
                            float rotation = -(_lastRotation - currentRotation);

                            selectedSticker.rotation = rotation;
                            break;
                    }
                }

                this.invalidate();

                break;
            // Up only redraws. The selection stays, so its handles remain visible.
            case MotionEvent.ACTION_UP:
                // redraw
                this.invalidate();

                break;
        }

        // The move is applied after the switch for every action, and then used up, so a delta
        // moves the sticker once: ACTION_UP and any event after a move add nothing.
        if (selectedSticker != null) {
            switch (currentGestureType) {
                case MOVE:
                    selectedSticker.position.x += moveDelta.x;
                    selectedSticker.position.y += moveDelta.y;
                    break;
            }
        }
        moveDelta.x = 0;
        moveDelta.y = 0;

        // Recorded for every action, so the first move after touch down is measured from the down
        // point.
        movePoint.x = touchPoint.x;
        movePoint.y = touchPoint.y;

        // Consumes every event so the view keeps receiving the move and up events of a gesture.
        return true;
    }

    /**
     * The height comes before the width in the parameters. For example, a 400 by 200 source into
     * 100 by 100 gives scale 0.5 and a 200 by 100 image at left -50, so 50 px is cropped from each
     * side.
     */
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();

        // List order is paint order, which mirrors the reverse walk used in hit testing.
        for (final StickerModel stickerModel : stickers) {
            Matrix matrix = getDrawingMatrixForSticker(stickerModel);
            canvas.drawBitmap(stickerModel.imageBitmap, matrix, null);
        }

        if (selectedSticker != null) {
            // This matrix leaves out the flip and scales the unscaled rectangle around position,
            // so the outline lines up with the hit-test frame.
            Matrix matrix = getMatrixForSticker(selectedSticker);

            // Corners of the bitmap rectangle around the sticker centre, in the order top-left,
            // top-right, bottom-right, bottom-left. Indices 4-5, 2-3 and 6-7 later place the
            // rotate, remove and flip handles.
            float[] translatedPoints = {
                    selectedSticker.position.x - selectedSticker.imageBitmap.getWidth() / 2, selectedSticker.position.y - selectedSticker.imageBitmap.getHeight() / 2,
                    selectedSticker.position.x + selectedSticker.imageBitmap.getWidth() / 2, selectedSticker.position.y - selectedSticker.imageBitmap.getHeight() / 2,
                    selectedSticker.position.x + selectedSticker.imageBitmap.getWidth() / 2, selectedSticker.position.y + selectedSticker.imageBitmap.getHeight() / 2,
                    selectedSticker.position.x - selectedSticker.imageBitmap.getWidth() / 2, selectedSticker.position.y + selectedSticker.imageBitmap.getHeight() / 2
            };

            matrix.mapPoints(translatedPoints);

            paint.setColor(Color.WHITE);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            // Dashes of 16 px drawn with 4 px gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{16, 4}, 0));

            Path path = new Path();
            path.moveTo(translatedPoints[0], translatedPoints[1]);
            path.lineTo(translatedPoints[2], translatedPoints[3]);
            path.lineTo(translatedPoints[4], translatedPoints[5]);
            path.lineTo(translatedPoints[6], translatedPoints[7]);
            path.lineTo(translatedPoints[0], translatedPoints[1]);

            canvas.drawPath(path, paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            Bitmap rotateBitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("drawable/photoboothrotate"));
            // Each handle is a black 90 px square centred on its mapped corner, with its icon
            // centred on top.
            canvas.drawRect(translatedPoints[4] - _halfButtonSize, translatedPoints[5] - _halfButtonSize, translatedPoints[4] + _halfButtonSize, translatedPoints[5] + _halfButtonSize, paint);
            canvas.drawBitmap(rotateBitmap, translatedPoints[4] - rotateBitmap.getWidth() / 2, translatedPoints[5] - rotateBitmap.getHeight() / 2, null);

            Bitmap closeBitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("drawable/photoboothremove"));
            canvas.drawRect(translatedPoints[2] - _halfButtonSize, translatedPoints[3] - _halfButtonSize, translatedPoints[2] + _halfButtonSize, translatedPoints[3] + _halfButtonSize, paint);
            canvas.drawBitmap(closeBitmap, translatedPoints[2] - closeBitmap.getWidth() / 2, translatedPoints[3] - closeBitmap.getHeight() / 2, null);

            Bitmap flipBitmap = BitmapFactory.decodeResource(getResources(), MainActivity.ResourceNamed("drawable/photoboothflip"));
            canvas.drawRect(translatedPoints[6] - _halfButtonSize, translatedPoints[7] - _halfButtonSize, translatedPoints[6] + _halfButtonSize, translatedPoints[7] + _halfButtonSize, paint);
            canvas.drawBitmap(flipBitmap, translatedPoints[6] - flipBitmap.getWidth() / 2, translatedPoints[7] - flipBitmap.getHeight() / 2, null);
        }

        canvas.save();

    }

    /**
     * Centres the bitmap on the origin, scales it (negating x to mirror when flipped), rotates it
     * clockwise by degrees, then moves it to position. As a result, position is the sticker's
     * centre.
     */
    private Matrix getDrawingMatrixForSticker(final StickerModel stickerModel) {
        final float width = (float) stickerModel.imageBitmap.getWidth();
        final float height = (float) stickerModel.imageBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postTranslate(-width / 2, -height / 2);
        if (stickerModel.flipped) {
            matrix.postScale(-stickerModel.scale, stickerModel.scale);
        } else {
            matrix.postScale(stickerModel.scale, stickerModel.scale);

        }
        matrix.postRotate(stickerModel.rotation);
        matrix.postTranslate(stickerModel.position.x, stickerModel.position.y);

        return matrix;
    }

    /**
     * Rotates and scales points about the sticker centre. It is applied to points already placed
     * around position and leaves out the flip.
     */
    private Matrix getMatrixForSticker(final StickerModel stickerModel) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-stickerModel.position.x, -stickerModel.position.y);
        matrix.postRotate(stickerModel.rotation);
        matrix.postScale(stickerModel.scale, stickerModel.scale);
        matrix.postTranslate(stickerModel.position.x, stickerModel.position.y);

        return matrix;
    }

    /**
     * Reverses getMatrixForSticker. A uniform scale and a rotation about the same point commute,
     * so undoing the scale before the rotation still inverts it.
     */
    private Matrix getInverseMatrixForSticker(final StickerModel stickerModel) {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-stickerModel.position.x, -stickerModel.position.y);
        matrix.postScale(((float) 1.0) / stickerModel.scale, ((float) 1.0) / stickerModel.scale);
        matrix.postRotate(-stickerModel.rotation);
        matrix.postTranslate(stickerModel.position.x, stickerModel.position.y);

        return matrix;
    }

    /**
     * Euclidean distance; (0, 0) to (3, 4) gives 5.
     */
    float getDistance(Point a, Point b) {
        return (float) Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

}
