/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar), whose decoder is Android-only native
 * code: it hands the scan on to ZXing's pure-Java readers (QR codes and the common 1-D codes).
 * Only the members this project calls.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /** Scans the image's crop; returns the number of symbols found. */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
        try {
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            found.add(new Symbol(text));
        } catch (NotFoundException e) {
            // no symbol in the image
        }
        results = new SymbolSet(found);
        return found.size();
    }

    /** The symbols of the last scan. */
    public SymbolSet getResults() {
        return results;
    }
}
