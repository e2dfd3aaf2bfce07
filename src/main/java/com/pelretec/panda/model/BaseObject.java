package com.pelretec.panda.model;

/**
 * Common superclass of the stored model objects; the subclasses declare their own columns.
 */
public class BaseObject {
}
