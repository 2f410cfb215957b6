package com.valtarex.render;

import static org.junit.Assert.assertEquals;

import com.valtarex.video.buffer.FrameDecoder;
import com.valtarex.video.buffer.IntFrameBuffer;
import com.valtarex.video.buffer.Message;

import org.junit.Test;

/** The codec rules of AbstractImageDecoder, through Rgb16Decoder and Rgb24Decoder over an IntFrameBuffer. */
public class CodecRulesTest {

    /** Decodes one whole frame (pixel 0 onwards) and returns the buffer's pixels as letters of the given palette. */
    private static String decode(AbstractImageDecoder decoder, IntFrameBuffer buffer, int width, int height,
            String letters, int[] colors, int... codes) throws Exception {
        byte[] data = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Codes come as ints so values over 0x7F need no casts, and the cast keeps the low 8
            // bits.
            data[i] = (byte) codes[i];
        }
        final CodedImage image = new CodedImage(width, height, decoder.getBytesPerPixel() * 8, data, data.length, true);
        final Message[] current = { image };
        // The whole image is one message. Once the decoder asks for more, current becomes null and
        // the loop below ends.
        decoder.setFeeder(new FrameDecoder.Feeder() {
            public void fill() {
                current[0] = null;
            }

            public Message current() {
                return current[0];
            }
        });
        decoder.init(image, true, false);
        while (current[0] != null) {
            decoder.decodeOp();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < width * height; i++) {
            int pixel = buffer.getPixel(i);
            // '?' marks a pixel matching no palette colour, and '|' separates rows.
            char letter = '?';
            for (int c = 0; c < colors.length; c++) {
                if (colors[c] == pixel) {
                    letter = letters.charAt(c);
                }
            }
            out.append(i > 0 && i % width == 0 ? "|" : "").append(letter);
        }
        return out.toString();
    }

    @Test
    public void rules16Bit() throws Exception {
        // The same buffer serves both decodes, so pixels the second one does not write keep the
        // first picture.
        IntFrameBuffer buffer = new IntFrameBuffer();
        Rgb16Decoder decoder = new Rgb16Decoder();
        decoder.setSource(buffer);
        // Opaque colours with only the 5 high bits per channel, as 16 bpp gives.
        int[] colors = { 0xFFF80000, 0xFF00F800, 0xFF0000F8, 0xFF000000 };
        // literal red, literal green, run of 2, copy 4 from above, literal blue, two-colour 1010 + 7 more 1000001
        assertEquals("RGGG|RGGG|BGBG|BGBB|BBBG", decode(decoder, buffer, 4, 5, "RGBK", colors,
                0xFC, 0x00, 0x83, 0xE0, 0x22, 0x44, 0x80, 0x1F, 0x7A, 0x41));
        // copy previous 5 (those pixels stay), literal red, nothing more: the rest stays too
        assertEquals("RGGG|RRGG|BGBG|BGBB|BBBG", decode(decoder, buffer, 4, 5, "RGBK", colors,
                0x05, 0xFC, 0x00));
    }

    @Test
    public void autoFlushedBufferTakesItsFirstPixelsFromPixelZero() {
        IntFrameBuffer buffer = new IntFrameBuffer();
        buffer.setSize(4, 1);
        buffer.setAutoFlush(true);
        // Autoflush starts writing at pixel 0, and the position ends after the two pixels written.
        buffer.putPixels(new int[] { 1, 2 });
        assertEquals(1, buffer.getPixel(0));
        assertEquals(2, buffer.getPixel(1));
        assertEquals(2, buffer.getPosition());
    }

    @Test
    public void rules24Bit() throws Exception {
        IntFrameBuffer buffer = new IntFrameBuffer();
        Rgb24Decoder decoder = new Rgb24Decoder();
        decoder.setSource(buffer);
        // 24 bpp keeps all 8 bits per channel, so the colours need no rounding.
        int[] colors = { 0xFF123456, 0xFFFEDC00, 0xFF000000 };
        // literal C, run of 38 (two count bytes), literal D, copy 40 from above (two count bytes)
        String row = "CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC" + "D";
        assertEquals(row + "|" + row, decode(decoder, buffer, 40, 2, "CDK", colors,
                0x89, 0x1A, 0x2B, 0x26, 0x21, 0xFF, 0x6E, 0x00, 0x48, 0x41));
        // copy previous 40, two-colour 0101 (D, the pixel before, is the current colour; C, the nearest other, is set)
        assertEquals(row + "|DCDC" + row.substring(4), decode(decoder, buffer, 40, 2, "CDK", colors,
                0x08, 0x01, 0x65));
    }
}
