/*
 * Tests OdCode's barcode rendering by decoding its BMP output with ZXing. For each type constant
 * from ECTYPE_CODE39 to ECTYPE_CODE93, the test renders default-size and sized images plus a file,
 * checks their dimensions and bar scaling, and decodes each one for format and text. Other tests
 * check that Codabar is the default type and that refused data, too small a width or an unwritable
 * path give false. The last test checks which arguments throw.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OdCodeTest {
    /**
     * The loop indexes DATA and FORMATS with the type value itself, so entry i must belong to the
     * type constant equal to i.
     */
    private static final String[] DATA = {"ABC-123", "Hello128", "0101234567890128", "5901234123457",
            "96385074", "036000291452", "01234565", "1234567890", "A40156B", "CODE93X"};
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
            BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_93};

    private static BufferedImage image(BytesBuffer bmp) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bmp.getData()));
    }

    private static Result decode(BufferedImage image) throws Exception {
        int w = image.getWidth(), h = image.getHeight();
        // Gets every pixel as a packed ARGB int, row by row, with w as the scan width.
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return new MultiFormatReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
    }

    /** Pixels from the first black one to the last, in the middle row. */
    private static int barsWidth(BufferedImage image) {
        // Only pure black pixels count, since the mask drops alpha and keeps the RGB value, in the
        // middle row.
        int y = image.getHeight() / 2, first = -1, last = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            if ((image.getRGB(x, y) & 0xFFFFFF) == 0) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        // For example, black pixels from x=10 to x=132 give 132 - 10 + 1 = 123.
        return last - first + 1;
    }

    @Test
    public void encodesEachTypeToBmpDataAndFile() throws Exception {
        File file = File.createTempFile("odcode", ".bmp");
        for (int type = OdCode.ECTYPE_CODE39; type <= OdCode.ECTYPE_CODE93; type++) {
            OdCode code = new OdCode(type, DATA[type]);
            BytesBuffer plain = new BytesBuffer(), thin = new BytesBuffer(), thick = new BytesBuffer();
            assertTrue(code.covertToBmpData(plain));
            // The first argument scales the bars; the two after it are the image width and height,
            // as the asserts below confirm.
            assertTrue(code.covertToBmpData(1, 500, 30, thin));
            assertTrue(code.covertToBmpData(3, 500, 50, thick));
            assertTrue(code.covertToBmpFile(file.getPath(), 3, 500, 50));

            BufferedImage sized = image(thick);
            assertEquals(500, sized.getWidth());
            assertEquals(50, sized.getHeight());
            // A first argument of 3 makes the bar span exactly three times the span at 1.
            assertEquals(3 * barsWidth(image(thin)), barsWidth(sized));
            BufferedImage fromFile = ImageIO.read(file);
            assertEquals(500, fromFile.getWidth());
            for (BufferedImage image : new BufferedImage[] {image(plain), sized, fromFile}) {
                Result result = decode(image);
                assertEquals(FORMATS[type], result.getBarcodeFormat());
                // The reader drops Codabar's start and stop characters.
                assertEquals(type == OdCode.ECTYPE_CODABAR ? "40156" : DATA[type], result.getText());
                if (FORMATS[type] == BarcodeFormat.CODE_128) { // UCC/EAN-128 starts with FNC1
                    // ZXing reports symbology identifier ]C1 for the UCC/EAN-128 type and ]C0 for
                    // plain Code 128.
                    assertEquals(type == OdCode.ECTYPE_UCC_EAN128 ? "]C1" : "]C0",
                            result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
                }
            }
        }
        file.delete();
    }

    @Test
    public void theDefaultTypeIsCodabarAndACallsTypeIsNotKept() throws Exception {
        OdCode code = new OdCode("A123B");
        BytesBuffer bmp = new BytesBuffer();
        // A type passed to a single call is used for that call only; the later call with no type
        // renders Codabar again.
        code.covertToBmpData(OdCode.ECTYPE_CODE39, bmp);
        assertEquals(BarcodeFormat.CODE_39, decode(image(bmp)).getBarcodeFormat());
        code.covertToBmpData(bmp);
        assertEquals(BarcodeFormat.CODABAR, decode(image(bmp)).getBarcodeFormat());
    }

    @Test
    public void refusedDataTooNarrowAWidthOrAnUnwritableFileGiveFalse() throws Exception {
        BytesBuffer bmp = new BytesBuffer();
        assertFalse(new OdCode(OdCode.ECTYPE_EAN13, "5901234123458").covertToBmpData(bmp)); // check digit
        assertFalse(new OdCode(OdCode.ECTYPE_INTER_LEAVED25, "12345").covertToBmpData(2, 500, 50, bmp));
        assertFalse(new OdCode(OdCode.ECTYPE_CODE39, null).covertToBmpData(bmp));
        // A false result leaves the buffer unset, so all three failures wrote nothing.
        assertNull(bmp.getData());
        OdCode code = new OdCode(OdCode.ECTYPE_CODE128, "Hello128"); // 123 modules
        // With 1 pixel per module, 123 modules fit in a width of 200.
        assertTrue(code.covertToBmpData(1, 200, 10, bmp));
        byte[] before = bmp.getData();
        // With 2 pixels per module the bars need 246 pixels, more than 200, so the call fails and
        // the earlier image stays in the buffer.
        assertFalse(code.covertToBmpData(2, 200, 10, bmp));
        assertArrayEquals(before, bmp.getData());
        // createTempFile followed by delete leaves a path that does not exist, so a file inside it
        // cannot be written.
        File dir = File.createTempFile("odcode", "dir");
        dir.delete();
        assertFalse(code.covertToBmpFile(new File(dir, "code.bmp").getPath(), 1, 200, 20));
    }

    private static void rejects(ThrowingRunnable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    @Test
    public void checksArguments() {
        final OdCode code = new OdCode(OdCode.ECTYPE_CODE128, "Hello128");
        final BytesBuffer bmp = new BytesBuffer();
        // Type values must lie between 0 and 9; -1 and 10 are both rejected.
        rejects(() -> new OdCode(-1, "1"));
        rejects(() -> new OdCode(10, "1"));
        rejects(() -> code.covertToBmpData(10, bmp));
        assertThrows(NullPointerException.class, () -> code.covertToBmpData(null));
        assertThrows(NullPointerException.class, () -> code.covertToBmpData(1, 100, 10, null));
        // The scale argument is rejected at 0 and at 9.
        rejects(() -> code.covertToBmpData(0, 100, 10, bmp));
        rejects(() -> code.covertToBmpData(9, 100, 10, bmp));
        rejects(() -> code.covertToBmpData(1, 0, 10, bmp));
        rejects(() -> code.covertToBmpData(1, 100, 0, bmp));
        rejects(() -> code.covertToBmpFile("", 1, 100, 10));
        // This overload takes the type first, and a type of -1 is rejected here too.
        rejects(() -> code.covertToBmpFile(-1, "a.bmp", 1, 100, 10));
        rejects(() -> code.covertToBmpFile("a.bmp", 1, 100, -1));
    }
}
