/*
 * Holds a packed sheet of image frames read fully from a stream and turns one frame at a time into
 * an Image by assembling a complete PNG in memory. The data starts with a frame count and a
 * 12-byte record per frame, then a length-prefixed block shared by all frames, then the frame
 * blocks. buildPng joins a fixed IHDR header, four record bytes, the shared block, the frame's
 * block and a fixed IEND trailer, and getFrame uses mode and the last frame index to decide
 * whether to reuse the built bytes or the decoded Image.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngSheet {

    private byte[] pngData;
    private Image image;
    private byte mode;
    private byte currentIndex;

    /**
     * Reads to end of stream, growing the buffer by 2048 bytes whenever it fills, then trims to
     * the exact length; for 3000 bytes the buffer goes from 2048 to 4096 and a 3000-byte array is
     * returned, while an empty stream gives a zero-length array.
     */
    public static final byte[] readAll(InputStream is) throws IOException {
        int bufferSize = 2048;

        byte[] buffer = new byte[bufferSize];

        int position = 0;
        int bytesRead;
        byte[] tempBuffer = null;
        while ((bytesRead = is.read(buffer, position, buffer.length - position)) != -1) {
            position += bytesRead;

            // If the buffer is full, then grow it.
            if (position == buffer.length) {
                // Allocate a temporary storage buffer.
                tempBuffer = new byte[buffer.length + bufferSize];

                // Copy the data to the temp buffer.
                System.arraycopy(buffer, 0, tempBuffer, 0, position);

                // Make the buffer the new temp storage.
                buffer = tempBuffer;

                // Clean up the temporary storage.
                tempBuffer = null;
            }
        }

        byte[] result = new byte[position];
        System.arraycopy(buffer, 0, result, 0, position);

        return result;
    }

    public PngSheet(InputStream is, int mode) throws Exception {
        this.mode = (byte) mode;
        data = readAll(is);
        // -1 matches no frame, so the first getFrame call always builds and decodes.
        currentIndex = -1;
    }
    byte[] data;
    /**
     * Fixed PNG signature and IHDR chunk; the width and height bytes shown are overwritten per
     * frame in buildPng.
     */
    private static final byte[] pngHeader = new byte[]{
        -119, // 0x89
        80, // 'P'
        78, // 'N'
        71, // 'G'
        13, // \r
        10, // \n
        26, // 26
        10, // \n
        0, // \0
        0, // \0
        0, // \0
        13, // \r
        73, // 'I'
        72, // 'H'
        68, // 'D'
        82, // 'R'
        0, // \0
        0, // \0
        0, // \0
        30, // 30 width
        0, // \0
        0, // \0
        0, // \0
        16, // 16 height
        8, // 8 bit depth
        3, // colour type (indexed)
        0, // \0 compression method
        0, // filter type
        0 // interlacing 
    };
    /**
     * IEND chunk with its precomputed CRC, appended unchanged to every frame.
     */
    private static final byte[] pngFooter = new byte[]{
        0, // \0 IEND data size
        0, // \0
        0, // \0
        0, // \0
        73, // 'I'
        69, // 'E'
        78, // 'N'
        68, // 'D'
        -82, // IEND CRC
        66,
        96, // `
        -126
    };

    private final byte[] buildPng(byte frameIndex) throws Exception {
        // Lengths are big-endian 16-bit: the shared block's length sits right after the last
        // record, for example at data[25..26] with two frames, and each frame's length sits at
        // bytes 5..6 of its record.
        int sharedLength = (data[1 + 12 * data[0]] << 8) + (0xff & data[2 + 12 * data[0]]);
        int frameLength = (data[5 + 12 * frameIndex] << 8) + (0xff & data[6 + 12 * frameIndex]);

        byte[] png = new byte[pngHeader.length + 4 + sharedLength + frameLength + pngFooter.length];

        System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
        // Record bytes 9..12 go straight after the IHDR fields, where the IHDR CRC belongs.
        System.arraycopy(data, 9 + 12 * frameIndex, png, pngHeader.length, 4);
        System.arraycopy(data, 3 + 12 * data[0], png, pngHeader.length + 4, sharedLength);
        // Record bytes 3..4 give the frame block's absolute offset within data.
        System.arraycopy(data, (data[3 + 12 * frameIndex] << 8) + (0xff & data[4 + 12 * frameIndex]), png, pngHeader.length + 4 + sharedLength, frameLength);
        System.arraycopy(pngFooter, 0, png, pngHeader.length + 4 + sharedLength + frameLength, pngFooter.length);

        // Offsets 19 and 23 are the low bytes of the IHDR width and height; the upper bytes stay
        // zero, so a frame is at most 255 pixels each way.
        png[16 + 3] = data[1 + 12 * frameIndex];
        png[20 + 3] = data[2 + 12 * frameIndex];

        return png;
    }

    final Image getFrame(int frameIndex) throws Exception {
        // Indexes at or past the frame count return null; no lower bound is checked.
        if (frameIndex >= data[0]) {
            return null;
        }

        // For a repeated frame, mode 1 keeps the PNG bytes and mode 2 keeps the decoded Image,
        // while any other mode rebuilds and decodes on every call; a new frame index always
        // rebuilds.
        if (currentIndex != frameIndex || (mode != 1 && mode != 2)) {
            pngData = buildPng((byte) frameIndex);
        }

        if (currentIndex != frameIndex || mode != 2) {
            image = null;
            // Drops the previous Image and requests collection before decoding, so the old and new
            // images need not be held at once.
            System.gc();
            image = Image.createImage(pngData, 0, pngData.length);
        }
        currentIndex = (byte) frameIndex;

        // Only mode 1 keeps the built bytes between calls.
        if (mode != 1) {
            pngData = null;
        }
        return image;
    }
}
