/*
 * Stand-in for ZBar's Image (net.sourceforge.zbar), whose Java binding is Android-only native
 * code: a gray (Y800) picture with the part of it that is scanned. Only the members this project
 * calls.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    byte[] data;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    /** Only the gray "Y800" format is given here. */
    public Image(int width, int height, String format) {
        // The format is ignored in this stub; ZBar keeps it.
        this.width = width;
        this.height = height;
        setCrop(0, 0, width, height);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }
}
