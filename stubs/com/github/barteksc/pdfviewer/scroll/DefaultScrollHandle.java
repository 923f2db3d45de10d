// Stand-in for com.github.barteksc:android-pdf-viewer, written for this build; not the library.
// It renders nothing and holds only what the app calls.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

/**
 * The scroll handle a view is configured with; the stand-in draws none.
 */
public class DefaultScrollHandle {

    public DefaultScrollHandle(Context context) {
    }
}
