// Stand-in for com.github.barteksc:android-pdf-viewer, written for this build; not the library.
// It renders nothing and holds only what the app calls.
package com.github.barteksc.pdfviewer.util;

/**
 * How pages are fitted into the view.
 */
public enum FitPolicy {
    WIDTH
}
