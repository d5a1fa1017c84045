/*
 * Tests the PDFViewer plugin's showPDF and closePDF. showPDF writes the decoded PDF to a cache
 * file and shows a dialog fragment tagged pdf_dialog, with a title, pages, share and cancel. It
 * answers only once the dialog closes. The tests find the dialog by that tag and follow the cache
 * file from creation to deletion. They also check the shared content URI and that the dialog
 * returns after the activity is recreated.
 */
package dk.solnetra.drb.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    /**
     * A minimal PDF whose page tree has Count 2 with two page objects, so the viewer must report
     * two pages. It is encoded as ISO-8859-1 so that every char becomes one byte before Base64.
     */
    static final String TWO_PAGES = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
        + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
        + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n"
        + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >> endobj\n"
        + "trailer << /Root 1 0 R >>\n%%EOF\n";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebSide web;

    @Before
    public void start() {
        Device.setUp(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = new WebSide(activity.getBridge());
    }

    /**
     * showPDF is posted rather than called, because its answer only comes when the dialog closes.
     */
    private String show(String title) throws Exception {
        return web.post("PDFViewer", "showPDF", new JSONObject().put("title", title)
            .put("src", Base64.encodeToString(TWO_PAGES.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP)));
    }

    private DialogFragment dialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pdf_dialog");
    }

    @Test
    public void showsTheDialogSharesAndCancels() throws Exception {
        String shown = show("Statement");
        // No answer within 300 ms shows the call is held open while the dialog is showing.
        assertNull(web.answerTo(shown, 300));
        DialogFragment dialog = dialog();
        // This is the same cached file that appears in the shared content URI further down.
        File cached = new File(activity.getCacheDir(), "pdf/CachedPDF.pdf");
        assertTrue(cached.exists());
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Statement", ((TextView) dialog.getDialog().findViewById(R.id.pdf_title)).getText().toString());
        PDFView pdf = dialog.getDialog().findViewById(R.id.pdf_view);
        assertEquals(2, pdf.getPageCount());
        // newScripts clears earlier scripts first. Moving to page index 1 must then send the page
        // a script that mentions appActivity.
        web.newScripts();
        pdf.jumpTo(1);
        assertTrue(web.newScripts().toString().contains("appActivity"));

        // Share opens a chooser wrapping an intent whose EXTRA_STREAM is the cached file, served
        // through the app's file provider.
        dialog.getDialog().findViewById(R.id.pdf_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://dk.solnetra.drb.plain.fileprovider/pdf/CachedPDF.pdf", shared.toString());

        dialog.getDialog().findViewById(R.id.pdf_cancel).performClick();
        // Cancel answers the pending showPDF with success and deletes the cached file.
        assertTrue(web.answerTo(shown, 5_000).getBoolean("success"));
        assertFalse(cached.exists());
    }

    @Test
    public void theDialogComesBackWhenTheActivityIsRecreated() throws Exception {
        assertNull(web.answerTo(show("Statement"), 300));
        // After recreate, the new activity's fragment manager restores the dialog. Idling the main
        // looper lets the restore finish before the lookup.
        activity = controller.recreate().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment dialog = dialog();
        assertEquals("Statement", ((TextView) dialog.getDialog().findViewById(R.id.pdf_title)).getText().toString());
        assertEquals(2, ((PDFView) dialog.getDialog().findViewById(R.id.pdf_view)).getPageCount());
        // Closing the restored dialog removes both the fragment and the cached file. The file is
        // checked in the new activity's cache directory.
        dialog.getDialog().findViewById(R.id.pdf_cancel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(dialog());
        assertFalse(new File(activity.getCacheDir(), "pdf/CachedPDF.pdf").exists());
    }

    @Test
    public void showPdfRejectsMissingOrBrokenData() throws Exception {
        // A missing src fails before any decoding. An invalid string fails with the platform
        // Base64 decoder's message "bad base-64".
        assertEquals("No src provided", web.call("PDFViewer", "showPDF", new JSONObject().put("title", "None"))
            .getJSONObject("error").getString("message"));
        assertEquals("bad base-64", web.call("PDFViewer", "showPDF", new JSONObject().put("src", "not base64!"))
            .getJSONObject("error").getString("message"));
    }

    @Test
    public void closePdfClosesAnOpenDialogOrNone() throws Exception {
        // closePDF with no dialog open still answers success.
        assertTrue(web.call("PDFViewer", "closePDF", null).getBoolean("success"));
        // No title is given here, so showPDF must work without one.
        String shown = web.post("PDFViewer", "showPDF", new JSONObject()
            .put("src", Base64.encodeToString(TWO_PAGES.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP)));
        assertNull(web.answerTo(shown, 300));
        assertNotNull(dialog());

        // closePDF also settles the pending showPDF with success and removes the fragment.
        assertTrue(web.call("PDFViewer", "closePDF", null).getBoolean("success"));
        assertTrue(web.answerTo(shown, 5_000).getBoolean("success"));
        assertNull(dialog());
    }
}
