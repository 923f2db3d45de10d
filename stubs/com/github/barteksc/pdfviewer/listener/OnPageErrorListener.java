// Stand-in for com.github.barteksc:android-pdf-viewer, written for this build; not the library.
// It renders nothing and holds only what the app calls.
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when a page cannot be loaded.
 */
public interface OnPageErrorListener {

    void onPageError(int page, Throwable t);
}
