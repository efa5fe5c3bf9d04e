/*
 * Stand-in for a page of Android's PdfRenderer under Robolectric (see ShadowPdfRenderer): sizes
 * in points from the page's media box, and render() through PDFBox.
 */
package com.renlafen.buhoprinter.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    private PDRectangle box() {
        return owner.document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /** Draws the page with [transform]'s scale and translation; [clip] and [mode] are not used. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        // Only the X scale and translation are used; Y scale, rotation and skew are dropped,
        // unlike Android, which applies the full affine matrix.
        float[] m = new float[9];
        (transform == null ? new Matrix() : transform).getValues(m);
        BufferedImage page;
        try {
            page = owner.image(index, m[Matrix.MSCALE_X]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int w = destination.getWidth(), h = destination.getHeight();
        int dx = Math.round(m[Matrix.MTRANS_X]), dy = Math.round(m[Matrix.MTRANS_Y]);
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            int sy = y - dy;
            if (sy < 0 || sy >= page.getHeight()) continue;
            for (int x = 0; x < w; x++) {
                int sx = x - dx;
                if (sx >= 0 && sx < page.getWidth()) pixels[y * w + x] = page.getRGB(sx, sy);
            }
        }
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * An empty close, unlike Android, where it frees the page so another can be opened.
     */
    @Implementation
    protected void close() {}
}
