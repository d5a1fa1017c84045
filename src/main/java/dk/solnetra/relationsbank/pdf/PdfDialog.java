package dk.solnetra.relationsbank.pdf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import dk.solnetra.drb.plain.R;

/**
 * Full-screen dialog with a title, cancel and share buttons around a PDFViewProxy. The cached PDF
 * is deleted when it is dismissed.
 */
public class PdfDialog extends DialogFragment {
  private PDFViewProxy pdfViewProxy;
  private CloseListener closeListener;
  private String title;
  private String fileName;
  private Bridge bridge;

  /**
   * Fields are assigned before show() so they are in place when onCreateView runs. When the
   * activity is recreated, the title and file name come back from the saved state and the bridge
   * from the new activity; the call that showed it was answered when the old dialog closed, so
   * it has no listener.
   */
  public static PdfDialog show(
      FragmentManager fm,
      Bridge bridge,
      String title,
      final String fileName,
      CloseListener closeListener) {
    PdfDialog pdfDialog = new PdfDialog();

    pdfDialog.title = title;
    pdfDialog.fileName = fileName;
    pdfDialog.closeListener = closeListener;
    pdfDialog.bridge = bridge;

    pdfDialog.show(fm, "pdf_dialog");
    return pdfDialog;
  }

  private void onCancelClicked(View v) {
    this.dismiss();
  }

  private void onShareClicked(View v) {
    pdfViewProxy.sharePdf();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setStyle(STYLE_NO_TITLE, R.style.PdfDialog);
    if (savedInstanceState != null) {
      title = savedInstanceState.getString("title");
      fileName = savedInstanceState.getString("fileName");
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("title", title);
    outState.putString("fileName", fileName);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    Window dialogWindow = dialog.getWindow();
    // The title feature must be requested before the window gets content, which is why it is done
    // here, as the dialog is created.
    dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
    dialogWindow.setWindowAnimations(R.style.PdfDialog);

    return dialog;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.pdf_dialog, container, false);
    ((TextView) view.findViewById(R.id.pdf_title)).setText(this.title);

    view.findViewById(R.id.pdf_cancel).setOnClickListener((v) -> onCancelClicked(v));
    view.findViewById(R.id.pdf_share).setOnClickListener((v) -> onShareClicked(v));

    // The proxy needs the bridge and file name before it is attached, because it loads the PDF in
    // onAttachedToWindow and fires events through the bridge.
    pdfViewProxy = view.findViewById(R.id.pdf_view_proxy);
    if (this.bridge == null) {
      this.bridge = ((BridgeActivity) requireActivity()).getBridge();
    }
    pdfViewProxy.bridge = this.bridge;
    pdfViewProxy.setFileName(this.fileName);

    return view;
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    // The file is deleted before the listener runs, so the showPDF call resolves only after the
    // cached PDF is gone. A dialog closed for a configuration change keeps it for the dialog
    // that the new activity restores.
    if (!requireActivity().isChangingConfigurations()) {
      pdfViewProxy.deleteCachedFile();
    }

    super.onDismiss(dialog);

    if (closeListener != null) {
      closeListener.close();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    Dialog dialog = getDialog();
    if (dialog != null) {
      Point size = new Point();
      getActivity().getWindowManager().getDefaultDisplay().getSize(size);

      // Stretches the dialog window to fill the screen instead of wrapping its content.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  public void dismissDialog() {
    this.dismiss();
  }

  public interface CloseListener {
    void close();
  }
}
