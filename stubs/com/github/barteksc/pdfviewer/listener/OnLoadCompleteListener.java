// Stand-in for com.github.barteksc:android-pdf-viewer, written for this build; not the library.
// It renders nothing and holds only what the app calls.
package com.github.barteksc.pdfviewer.listener;

/**
 * Told when a document has loaded, with its number of pages.
 */
public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
