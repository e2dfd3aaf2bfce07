/*
 * Serializable data holder for one instruction screen's title, description, button text and image
 * filename, with no logic.
 */
package com.pelretec.panda;

import java.io.Serializable;

public class SingleScreenInstructionModel implements Serializable {

    public String instructionTitle;
    public String instructionDescription;
    public String instructionButtonText;
    public String instructionImageFilename;
}
