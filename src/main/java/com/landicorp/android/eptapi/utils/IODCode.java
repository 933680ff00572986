package com.landicorp.android.eptapi.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a 1D barcode of an OdCode.ECTYPE_* type with ZXing and lays it out as a 1-bit Windows
 * BMP (black bars on white). Every call returns 0 on success, nonzero on failure.
 */
public class IODCode {

    private static final int SUCCESS = 0;
    /** Type unknown, or data empty or refused by the symbology. */
    private static final int ERR_DATA = -1;
    /** The code does not fit the expected width at the requested bar width. */
    private static final int ERR_SIZE = -2;
    private static final int ERR_IO = -3;

    /** Default bar (module) width in pixels, quiet zone in modules and height in pixels. */
    private static final int DEFAULT_BAR_WIDTH = 2;
    private static final int DEFAULT_QUIET_MODULES = 10;
    private static final int DEFAULT_HEIGHT = 80;
    private static final char FNC1 = '\u00f1';

    public int create1DCode(String data, int ecType, BytesBuffer bmp) {
        boolean[] code = encode(ecType, data);
        if (code == null) {
            return ERR_DATA;
        }
        int width = (code.length + 2 * DEFAULT_QUIET_MODULES) * DEFAULT_BAR_WIDTH;
        bmp.setData(toBmp(code, DEFAULT_BAR_WIDTH, width, DEFAULT_HEIGHT));
        return SUCCESS;
    }

    public int create1DCodeWithExpectedWHBuff(BytesBuffer bmp, int ecType, int codeWidth, int width,
                                              int height, String data) {
        return sized(bmp, ecType, codeWidth, width, height, data);
    }

    public int create1DCodeWithExpectedWHFile(String file, int ecType, int codeWidth, int width,
                                              int height, String data) {
        BytesBuffer bmp = new BytesBuffer();
        int ret = sized(bmp, ecType, codeWidth, width, height, data);
        if (ret != SUCCESS) {
            return ret;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bmp.getData());
            return SUCCESS;
        } catch (IOException e) {
            return ERR_IO;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The image is exactly width x height. Each module is codeWidth pixels wide, as asked: the code
     * is never scaled, since that would change the bar width. It is centred, the rest being white
     * quiet zone; a code wider than width fails (ERR_SIZE).
     */
    private static int sized(BytesBuffer bmp, int ecType, int codeWidth, int width, int height,
                             String data) {
        boolean[] code = encode(ecType, data);
        if (code == null) {
            return ERR_DATA;
        }
        if (codeWidth <= 0 || height <= 0 || (long) code.length * codeWidth > width) {
            return ERR_SIZE;
        }
        bmp.setData(toBmp(code, codeWidth, width, height));
        return SUCCESS;
    }

    /** The modules of the code (true = bar), or null when the type or data is refused. */
    private static boolean[] encode(int ecType, String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        BarcodeFormat format;
        switch (ecType) {
            case OdCode.ECTYPE_CODE39: format = BarcodeFormat.CODE_39; break;
            case OdCode.ECTYPE_CODE128: format = BarcodeFormat.CODE_128; break;
            case OdCode.ECTYPE_UCC_EAN128:
                // GS1-128: Code 128 led by FNC1, which ZXing's Code 128 writer takes as U+00F1.
                format = BarcodeFormat.CODE_128;
                data = FNC1 + data;
                break;
            case OdCode.ECTYPE_EAN13: format = BarcodeFormat.EAN_13; break;
            case OdCode.ECTYPE_EAN8: format = BarcodeFormat.EAN_8; break;
            case OdCode.ECTYPE_UPC_A: format = BarcodeFormat.UPC_A; break;
            case OdCode.ECTYPE_UPC_E: format = BarcodeFormat.UPC_E; break;
            case OdCode.ECTYPE_INTER_LEAVED25: format = BarcodeFormat.ITF; break;
            case OdCode.ECTYPE_CODABAR: format = BarcodeFormat.CODABAR; break;
            case OdCode.ECTYPE_CODE93: format = BarcodeFormat.CODE_93; break;
            default: return null;
        }
        BitMatrix matrix;
        try {
            // One pixel a module, no margin: row 0 is the code itself.
            matrix = new MultiFormatWriter().encode(data, format, 1, 1, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // ZXing refuses data its symbology cannot carry (bad characters, length, check digit).
            return null;
        }
        boolean[] code = new boolean[matrix.getWidth()];
        for (int x = 0; x < code.length; x++) {
            code[x] = matrix.get(x, 0);
        }
        return code;
    }

    /**
     * A 1-bit BMP of width x height, the code centred with codeWidth pixels a module: file header,
     * info header, a two-colour palette (0 white, 1 black), rows bottom-up padded to 4 bytes.
     */
    private static byte[] toBmp(boolean[] code, int codeWidth, int width, int height) {
        int rowBytes = ((width + 31) / 32) * 4;
        byte[] row = new byte[rowBytes];
        int left = (width - code.length * codeWidth) / 2;
        for (int i = 0; i < code.length; i++) {
            if (code[i]) {
                for (int x = left + i * codeWidth, end = x + codeWidth; x < end; x++) {
                    row[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        int offset = 14 + 40 + 8;
        int imageSize = rowBytes * height;
        ByteBuffer bb = ByteBuffer.allocate(offset + imageSize).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 'B').put((byte) 'M').putInt(offset + imageSize).putInt(0).putInt(offset);
        bb.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1)
                .putInt(0).putInt(imageSize).putInt(2835).putInt(2835).putInt(2).putInt(2);
        bb.putInt(0x00FFFFFF).putInt(0);
        // Every row of a 1D code is the same, bottom row first as in any other.
        for (int y = 0; y < height; y++) {
            bb.put(row);
        }
        return bb.array();
    }
}
