/*
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar), whose decoder is Android-only native
 * code: it hands the scan on to ZXing's pure-Java readers (QR codes and the common 1-D codes).
 * Like ZBar, which scans along rows and columns, it reads a 1-D code lying either way: when nothing
 * is found, the crop is scanned again turned a quarter. Only the members this project calls.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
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
        String text = decode(new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                image.cropX, image.cropY, image.cropWidth, image.cropHeight, false));
        if (text == null) {
            byte[] turned = new byte[image.cropWidth * image.cropHeight];
            for (int y = 0; y < image.cropHeight; y++) {
                for (int x = 0; x < image.cropWidth; x++) {
                    turned[x * image.cropHeight + image.cropHeight - 1 - y] = image.data[(image.cropY + y) * image.width + image.cropX + x];
                }
            }
            text = decode(new PlanarYUVLuminanceSource(turned, image.cropHeight, image.cropWidth,
                    0, 0, image.cropHeight, image.cropWidth, false));
        }
        // This stub reports at most one symbol per scan, whereas ZBar reports every symbol it
        // finds.
        if (text != null) {
            found.add(new Symbol(text));
        }
        results = new SymbolSet(found);
        return found.size();
    }

    /** The text of the code in source, or null when there is none. */
    private static String decode(LuminanceSource source) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException e) {
            return null; // no symbol in the image
        }
    }

    /** The symbols of the last scan. */
    public SymbolSet getResults() {
        return results;
    }
}
