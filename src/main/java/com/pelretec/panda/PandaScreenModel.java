package com.pelretec.panda;

import android.graphics.drawable.Drawable;

/**
 * Holds what is needed to show one screen and to load the class behind it.
 */
public class PandaScreenModel {

    public String moduleId;                     // Screen module ID.
    public String title;                        // Screen title.
    public Drawable icon;                      // Screen icon.
    public String className;                    // Screen class name to load.

}
