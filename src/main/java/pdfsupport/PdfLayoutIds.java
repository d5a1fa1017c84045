package pdfsupport;

import dk.solnetra.drb.plain.R;

/**
 * The PDF dialog's layout, and the PDF view's layout that PDFViewProxy inflates into itself.
 */
public abstract class PdfLayoutIds {
  public static int dialogLayoutId = R.layout.pdf_dialog;
  public static int pdfViewLayoutId = R.layout.pdf_view;
}
