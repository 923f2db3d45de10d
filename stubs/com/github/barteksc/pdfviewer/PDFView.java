// Stand-in for com.github.barteksc:android-pdf-viewer, written for this build; not the library.
// It renders nothing and holds only what the app calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A view that loads a PDF file: it counts the file's page objects and reports them to its
 * listeners, drawing nothing.
 */
public class PDFView extends View {

    /** A page object; "/Type /Pages" (the page tree) does not match. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableRenderDuringScale(boolean renderDuringScale) {
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Collects the settings of one load.
     */
    public class Configurator {

        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy pageFitPolicy) {
            return this;
        }

        /**
         * Reads the page count from the file's page objects and reports it; a file that cannot
         * be read, or holds no page, goes to the page error listener.
         */
        public void load() {
            int count = 0;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, read);
                String text = bytes.toString("ISO-8859-1");
                Matcher matcher = PAGE.matcher(text);
                while (matcher.find())
                    count++;
                if (count == 0)
                    throw new IOException("No page in " + file);
            } catch (IOException e) {
                if (onPageErrorListener != null)
                    onPageErrorListener.onPageError(defaultPage, e);
                return;
            }
            if (onLoadCompleteListener != null)
                onLoadCompleteListener.loadComplete(count);
            if (onPageChangeListener != null)
                onPageChangeListener.onPageChanged(defaultPage, count);
        }
    }
}
