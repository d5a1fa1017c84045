package standin;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.Callbacks;
import com.github.barteksc.pdfviewer.source.DocumentSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the PDF viewer's renderer, pdfium, an Android native library (a Robolectric shadow
 * of PDFView, named in robolectric.properties). It reads the page count from the PDF file instead
 * of decoding it, reports the load and the first page, and reports each jumpTo as a page change,
 * as the viewer does. It draws nothing.
 */
@Implements(PDFView.class)
public class PdfRenderer extends ShadowViewGroup {
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![s\\w])");

    @RealObject
    private PDFView pdfView;
    private int pageCount;

    @Implementation
    protected void load(DocumentSource source, String password, int[] userPages) {
        Callbacks callbacks = ReflectionHelpers.getField(pdfView, "callbacks");
        try {
            File file = ReflectionHelpers.getField(source, "file");
            pageCount = countPages(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            if (callbacks.getOnError() != null) {
                callbacks.getOnError().onError(e);
            }
            return;
        }
        callbacks.callOnLoadComplete(pageCount);
        callbacks.callOnPageChange(0, pageCount);
    }

    @Implementation
    protected void jumpTo(int page, boolean withAnimation) {
        if (page >= 0 && page < pageCount) {
            Callbacks callbacks = ReflectionHelpers.getField(pdfView, "callbacks");
            callbacks.callOnPageChange(page, pageCount);
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    /** The page tree's largest /Count, else the number of page objects. */
    static int countPages(String pdf) {
        int count = 0;
        Matcher counts = COUNT.matcher(pdf);
        while (counts.find()) {
            count = Math.max(count, Integer.parseInt(counts.group(1)));
        }
        if (count == 0) {
            Matcher pages = PAGE.matcher(pdf);
            while (pages.find()) {
                count++;
            }
        }
        return count;
    }
}
