/*
 * Stand-in for Android's PdfRenderer under Robolectric, whose pdfium is not there: a Robolectric
 * shadow that hands the work on to Apache PDFBox. It opens the document from the descriptor and
 * draws each page into the caller's bitmap at the scale and offset of the given matrix.
 */
package com.renlafen.buhoprinter.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    PDDocument document;
    private PDFRenderer renderer;
    private int cachedPage = -1;
    private float cachedScale;
    private BufferedImage cached;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: like the real renderer, close() closes it.
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        document = Loader.loadPDF(bytes);
        renderer = new PDFRenderer(document);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** The page drawn on white at [scale] pixels per point; the last one is kept for the next band. */
    synchronized BufferedImage image(int page, float scale) throws IOException {
        if (page != cachedPage || scale != cachedScale) {
            cached = renderer.renderImage(page, scale, ImageType.RGB);
            cachedPage = page;
            cachedScale = scale;
        }
        return cached;
    }
}
