/*
 * Defines one no-argument callback, done(), that callers implement to be notified.
 */
package com.torrizo.woco.android.footprint.db;

public interface DBCallback {

	public void done();

}
