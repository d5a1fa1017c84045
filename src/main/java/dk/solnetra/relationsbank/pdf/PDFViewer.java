/*
 * A Capacitor plugin that shows base64 PDF data in a full-screen dialog. showPDF decodes src to a
 * cached file, then on the UI thread opens a PdfDialog for it and resolves the call only when that
 * dialog closes; closePDF dismisses the current dialog if there is one and resolves at once. Each
 * showPDF writes the same file name, so it overwrites the previous one.
 */
package dk.solnetra.relationsbank.pdf;

import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin()
public class PDFViewer extends Plugin {
  /**
   * Last dialog opened by showPDF; it stays set after that dialog closes.
   */
  private PdfDialog pdfDialog = null;

  private String convertData(String dataStr) throws IOException {
    // Create folder. If it already exists, nothing happens
    File folder = new File(this.getContext().getCacheDir() + "/pdf");
    if (!folder.exists()) {
      folder.mkdirs();
    }

    // Decode base64 string.
    byte[] pdfAsBytes = Base64.decode(dataStr, 0);
    // Fixed name, so each call overwrites the same file, and PdfDialog later deletes it by this
    // name.
    String pdfFileName = "CachedPDF.pdf";

    // Create file.
    File f = new File(this.getContext().getCacheDir() + "/pdf/", pdfFileName);

    // Write data.
    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
      bos.write(pdfAsBytes);
      bos.flush();
    }

    return pdfFileName;
  }

  @PluginMethod()
  public void closePDF(PluginCall call) {
    if (this.pdfDialog != null) {
      this.pdfDialog.dismissDialog();
    }
    // Resolves whether or not a dialog was open.
    call.resolve();
  }

  @PluginMethod()
  public void showPDF(PluginCall call) {
    // Falls back to PDF when title is absent or blank; e.g. "  " trims to length 0.
    String title =
        call.getString("title") != null && call.getString("title").trim().length() > 0
            ? call.getString("title")
            : "PDF";
    final String src = call.getString("src");
    if (src == null) {
      call.reject("No src provided");
      return;
    }

    getActivity()
        .runOnUiThread(
            () -> {
              try {
                // Decoding and writing run inside this UI-thread task; if they throw, no dialog is
                // made. Otherwise the call stays pending until the dialog's dismiss runs
                // call::resolve.
                this.pdfDialog =
                    PdfDialog.show(
                        getActivity().getSupportFragmentManager(),
                        this.getBridge(),
                        title,
                        convertData(src),
                        call::resolve);
              } catch (IOException | IllegalArgumentException e) {
                // Data that is not base64 is rejected as a failed write is.
                call.reject(e.getMessage());
              }
            });
  }
}
