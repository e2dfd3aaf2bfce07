/*
 * Mutable data for one sticker: its bitmap, position, scale, rotation and flip flag.
 */
package com.pelretec.panda;

import android.graphics.Bitmap;
import android.graphics.Point;

public class StickerModel {

    public Bitmap imageBitmap;
    public Point position = new Point();
    public float scale;
    public float scaleStartingDistance = -1;
    public float rotation;
    /**
     * A boxed Boolean, so it is null until assigned, unlike the primitive fields.
     */
    public Boolean flipped;
}
