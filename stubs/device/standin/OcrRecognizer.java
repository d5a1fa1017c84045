/*
 * Shadows ML Kit text recognition: each process call saves the image's bitmap as a temporary PNG
 * and resolves its task with tesseract's trimmed output.
 */
package standin;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for ML Kit's on-device text recogniser, whose pipeline is an Android native library (a
 * Robolectric shadow of TextRecognition, named in robolectric.properties). It reads the text of the
 * image with Debian's tesseract-ocr ("tesseract" on the PATH).
 */
@Implements(TextRecognition.class)
public class OcrRecognizer {
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(),
                new Class<?>[] {TextRecognizer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("process") && args[0] instanceof InputImage) {
                        return recognise((InputImage) args[0]);
                    }
                    return method.getName().equals("toString") ? "tesseract text recogniser" : null;
                });
    }

    private static Task<Text> recognise(InputImage image) {
        // Unlike ML Kit, which also gives blocks, lines and elements with their boxes, the Text
        // here has an empty block list and only the whole string.
        return Tasks.call(Executors.newSingleThreadExecutor(), () -> new Text(tesseract(image.getBitmapInternal()), new ArrayList<>()));
    }

    private static String tesseract(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout").redirectErrorStream(false).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("tesseract failed: " + new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
            }
            return text.trim();
        } finally {
            png.delete();
        }
    }
}
