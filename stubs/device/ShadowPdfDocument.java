// Stand-in for the device's PdfDocument, which fails under Robolectric ("document is closed!"): a
// shadow, named in the tests' @Config shadows, whose pages draw on plain bitmap canvases and which
// writes them as blank pages of a minimal PDF (one classic xref table from object 0, LF line
// endings) that PdfSigner can parse.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final ArrayList<PdfDocument.PageInfo> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
    }

    /** Object 1 is the catalog, 2 the page tree, 3 on the pages. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++)
            kids.append(3 + i).append(" 0 R ");
        ArrayList<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
        for (PdfDocument.PageInfo page : pages)
            objects.add(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [ 0 0 %d %d ] /Resources << >> >>", page.getPageWidth(), page.getPageHeight()));

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder(String.format(Locale.US, "xref\n0 %d\n0000000000 65535 f \n", objects.size() + 1));
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append(String.format(Locale.US, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n", objects.size() + 1, xrefOffset));
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void close() {
        pages.clear();
    }
}
