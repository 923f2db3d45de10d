// Stand-in for com.github.barteksc:android-pdf-viewer, written for this build; not the library.
// It renders nothing and holds only what the app calls.
package com.github.barteksc.pdfviewer.listener;

/**
 * Told which page (0-based) is shown, out of how many.
 */
public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
