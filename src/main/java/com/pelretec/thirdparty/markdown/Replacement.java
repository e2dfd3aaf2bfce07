package com.pelretec.thirdparty.markdown;

import java.util.regex.Matcher;

/**
 * Represents the replacement used in a Markdown transformation. While it is
 * represented as a {@link String}, it can perform captures/backrefs from the
 * input.
 *
 */
public interface Replacement {

    /**
     * Returns the replacement text.
     *
     * @param m
     *            the Matcher that matched the text, this can be used for
     *            captures/backrefs.
     * @return the replacement text.
     */
    public String replacement(Matcher m);

}
