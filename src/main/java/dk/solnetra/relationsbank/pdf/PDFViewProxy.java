/*
 * A FrameLayout that inflates a layout holding a PDFView and, once attached to a window, shows the
 * PDF stored under the cache's pdf folder with the name given by setFileName. Page changes and
 * scrolls each send an appActivity event to the web document through the public bridge field. The
 * same cached file can be shared through a FileProvider content URI or deleted. setFileName and
 * bridge must be set before the view is attached, because loading and the page callbacks read
 * them.
 */
package dk.solnetra.relationsbank.pdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;

import dk.solnetra.drb.plain.R;

import java.io.File;

public class PDFViewProxy extends FrameLayout {
  private String fileName;
  private PDFView pdfView;
  /**
   * Assigned by the owning dialog before attach; the page callbacks call into it, so a null bridge
   * fails on the first page change or scroll.
   */
  public Bridge bridge;

  public PDFViewProxy(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);

    initView(context);
  }

  private int dpToPx(int dp) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Scales by the screen's horizontal dots per inch over the 160 baseline; e.g. 6 dp at an xdpi
    // of 320 gives round(6 * 2.0) = 12 px.
    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  private void fireAppActiveEvent() {
    bridge.triggerDocumentJSEvent("appActivity");
  }

  private void initView(Context context) {
    // Inflating with this frame as root attaches the layout's children to it, which is why
    // findViewById on this finds the PDFView next.
    inflate(context, R.layout.pdf_view, this);
    pdfView = this.findViewById(R.id.pdf_view);
  }

  /**
   * Page numbers and offsets are ignored; any movement through the document only signals user
   * activity to the web layer.
   */
  private void onPageChanged(int currPage, int numPages) {
    fireAppActiveEvent();
  }

  private void onPageScrolled(int currPage, float offset) {
    fireAppActiveEvent();
  }

  /**
   * Needs fileName to be set first. Pages are spaced 6 dp apart, and links are handled by
   * DefaultLinkHandler.
   */
  private void loadPdf(Context context) {
    // Same cache path that deleteCachedFile and sharePdf build, so all three act on one file.
    File file = new File(context.getCacheDir() + "/pdf/", this.fileName);
    pdfView
        .fromFile(file)
        .spacing(dpToPx(6))
        .onPageChange((currPage, numPages) -> onPageChanged(currPage, numPages))
        .onPageScroll((currPage, offset) -> onPageScrolled(currPage, offset))
        .linkHandler(new DefaultLinkHandler(pdfView))
        .load();
  }

  public void deleteCachedFile() {
    new File(getContext().getCacheDir() + "/pdf/", this.fileName).delete();
  }

  public void sharePdf() {
    Context context = getContext();
    String packageName = context.getPackageName();
    File file = new File(context.getCacheDir() + "/pdf/", this.fileName);
    // The authority is the package name plus .fileprovider, and getUriForFile throws
    // IllegalArgumentException unless a FileProvider with that authority covers this cache path.
    Uri contentUri =
        FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
    Intent shareIntent = new Intent();
    shareIntent.setDataAndType(
        contentUri, context.getContentResolver().getType(contentUri));
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
    // Lets the receiving app read the content URI without any access to the file itself.
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(Intent.createChooser(shareIntent, null));
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Loading on attach rather than in the constructor gives the owner time to call setFileName
    // after inflation.
    loadPdf(getContext());
  }

  public void setFileName(String pdfFileName) {
    this.fileName = pdfFileName;
  }
}
