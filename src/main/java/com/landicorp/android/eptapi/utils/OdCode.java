package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

/**
 * Holds one source string and a default encoding type. Each conversion checks its arguments, then
 * delegates to IODCode, and counts as success only when the result equals ENCODE_SUCCESS (0).
 */
public class OdCode {

    /**
     * 使用Code 39编码
     *
     */
    public final static int ECTYPE_CODE39 = 0;
    /**
     * 使用Code 128编码
     *
     */
    public final static int ECTYPE_CODE128 = 1;
    /**
     * 使用UCC/EAN128编码
     *
     */
    public final static int ECTYPE_UCC_EAN128 = 2;
    /**
     * 使用EAN13编码
     *
     */
    public final static int ECTYPE_EAN13 = 3;
    /**
     * 使用EAN8编码
     *
     */
    public final static int ECTYPE_EAN8 = 4;
    /**
     * 使用UPCA编码
     *
     */
    public final static int ECTYPE_UPC_A = 5;
    /**
     * 使用UPCE编码
     *
     */
    public final static int ECTYPE_UPC_E = 6;
    /**
     * 使用INTERLEAVED25编码
     *
     */
    public final static int ECTYPE_INTER_LEAVED25 = 7;
    /**
     * 使用CODABAR编码
     *
     */
    public final static int ECTYPE_CODABAR = 8;
    /**
     * 使用CODE93编码
     *
     */
    public final static int ECTYPE_CODE93 = 9;
    /**
     * 编码成功
     */
    final static int ENCODE_SUCCESS = 0;

    private IODCode idCode;
    private int ecType;
    private String codeData;

    public OdCode(String srcCode) {
        // The default encoding is CODABAR.
        this(ECTYPE_CODABAR, srcCode);
    }

    public OdCode(int ecType, String srcCode) {
        // The type is checked before any field is set, so an invalid type throws and no object is
        // built.
        checkEncodeType(ecType);
        this.ecType = ecType;
        // srcCode is not checked; a null or empty string is passed unchanged to the encoder on
        // every conversion.
        this.codeData = srcCode;
        this.idCode = create1DCode();
    }

    /**
     * 获取平台特定的编码实例。
     * @return 实例
     */
    private IODCode create1DCode() {
        // Each OdCode gets its own encoder instance.
        return new IODCode();
    }

    /**
     * 将字符串转换成条形码BMP数据。
     *
     * @param bmpData
     *            输出参数，存放生成的BMP数据。
     * @return true:生成成功；false:生成失败。
     */
    public boolean covertToBmpData( BytesBuffer bmpData) {
        return covertToBmpData(this.ecType, bmpData);
    }

    /**
     * 将字符串转换成条形码BMP数据。
     *
     * @param ecType
     *            输入参数，使用何种编码方式生成条形码图片，可选用如下编码方式：<br/>
     *            使用Code 39 编码：OdCode.ECTYPE_CODE39；<br/>
     *            使用Code 128 编码：OdCode.ECTYPE_CODE128；<br/>
     *            使用UCC/EAN128 编码：OdCode.ECTYPE_UCC_EAN128；<br/>
     *            使用EAN13 编码：OdCode.ECTYPE_EAN13；<br/>
     *            使用EAN8 编码：OdCode.ECTYPE_EAN8；<br/>
     *            使用UPCA 编码：OdCode.ECTYPE_UPC_A；<br/>
     *            使用UPCE 编码：OdCode.ECTYPE_UPC_E；<br/>
     *            使用INTERLEAVED25 编码：OdCode.ECTYPE_INTER_LEAVED25；<br/>
     *            使用CODABAR 编码：OdCode.ECTYPE_CODABAR；<br/>
     *            使用CODE93 编码：OdCode.ECTYPE_CODE93；
     * @param bmpData
     *            输出参数，存放生成的BMP数据。
     * @return true:生成成功；false:生成失败。
     */
    public boolean covertToBmpData(int ecType, BytesBuffer bmpData) {
        // An ecType argument applies to this call only; the stored type is left unchanged.
        checkEncodeType(ecType);
        checkNotNull(bmpData);
        // Argument order differs between the three encoder calls: data comes first here, the
        // buffer first in the sized variant, and the file name first in the file variant.
        return idCode.create1DCode(codeData, ecType, bmpData) == ENCODE_SUCCESS;
    }

    /**
     * 将字符串转换成条形码BMP数据。
     *
     * @param codeWidth
     *            输入参数，指定条形码线条粗细，取值 1 ~ 8。
     * @param expectedWidth
     *            输入参数，指定转换产生的BMP宽度，必须大于0。
     * @param expectedHeight
     *            输入参数，指定转换产生的BMP高度，必须大于0。
     * @param bmpData
     *            输出参数，存放生成的BMP数据。
     * @return true:生成成功；false:生成失败。
     */
    public boolean covertToBmpData(int codeWidth, int expectedWidth, int expectedHeight,
                                     BytesBuffer bmpData) {
        return covertToBmpData(this.ecType, codeWidth, expectedWidth, expectedHeight, bmpData);
    }

    /**
     * 将字符串转换成条形码BMP数据。
     *
     * @param ecType
     *            输入参数，使用何种编码方式生成条形码图片，可选用如下编码方式：<br/>
     *            使用Code 39 编码：OdCode.ECTYPE_CODE39；<br/>
     *            使用Code 128 编码：OdCode.ECTYPE_CODE128；<br/>
     *            使用UCC/EAN128 编码：OdCode.ECTYPE_UCC_EAN128；<br/>
     *            使用EAN13 编码：OdCode.ECTYPE_EAN13；<br/>
     *            使用EAN8 编码：OdCode.ECTYPE_EAN8；<br/>
     *            使用UPCA 编码：OdCode.ECTYPE_UPC_A；<br/>
     *            使用UPCE 编码：OdCode.ECTYPE_UPC_E；<br/>
     *            使用INTERLEAVED25 编码：OdCode.ECTYPE_INTER_LEAVED25；<br/>
     *            使用CODABAR 编码：OdCode.ECTYPE_CODABAR；<br/>
     *            使用CODE93 编码：OdCode.ECTYPE_CODE93；
     * @param codeWidth
     *            输入参数，指定条形码线条粗细，取值 1 ~ 8。
     * @param expectedWidth
     *            输入参数，指定转换产生的BMP宽度，必须大于0。
     * @param expectedHeight
     *            输入参数，指定转换产生的BMP高度，必须大于0。
     * @param bmpData
     *            输出参数，存放生成的BMP数据。
     * @return true:生成成功；false:生成失败。
     */
    public boolean covertToBmpData(int ecType, int codeWidth, int expectedWidth, int expectedHeight,
                                     BytesBuffer bmpData) {
        checkEncodeType(ecType);
        checkNotNull(bmpData);
        // These checks run before encoding, so a bad width or size throws instead of returning
        // false.
        checkImageFactor(codeWidth, expectedWidth, expectedHeight);
        return idCode.create1DCodeWithExpectedWHBuff(bmpData, ecType, codeWidth, expectedWidth, expectedHeight,
                codeData) == ENCODE_SUCCESS;
    }

    /**
     * 将字符串转换成条形码BMP数据并写入BMP文件。
     *
     * @param pFileName
     *            输入参数，指定BMP文件。
     * @param codeWidth
     *            输入参数，指定条形码线条粗细，取值 1 ~ 8。
     * @param expectedWidth
     *            输入参数，指定转换产生的BMP宽度，必须大于0。
     * @param expectedHeight
     *            输入参数，指定转换产生的BMP高度，必须大于0。
     * @return true:生成成功；false:生成失败。
     */
    public boolean covertToBmpFile( String pFileName, int codeWidth, int expectedWidth, int expectedHeight) {
        return covertToBmpFile(this.ecType, pFileName, codeWidth, expectedWidth, expectedHeight);
    }

    /**
     * 将字符串转换成条形码BMP数据并写入BMP文件。
     *
     * @param ecType
     *            输入参数，使用何种编码方式生成条形码图片，可选用如下编码方式：<br/>
     *            使用Code 39 编码：OdCode.ECTYPE_CODE39；<br/>
     *            使用Code 128 编码：OdCode.ECTYPE_CODE128；<br/>
     *            使用UCC/EAN128 编码：OdCode.ECTYPE_UCC_EAN128；<br/>
     *            使用EAN13 编码：OdCode.ECTYPE_EAN13；<br/>
     *            使用EAN8 编码：OdCode.ECTYPE_EAN8；<br/>
     *            使用UPCA 编码：OdCode.ECTYPE_UPC_A；<br/>
     *            使用UPCE 编码：OdCode.ECTYPE_UPC_E；<br/>
     *            使用INTERLEAVED25 编码：OdCode.ECTYPE_INTER_LEAVED25；<br/>
     *            使用CODABAR 编码：OdCode.ECTYPE_CODABAR；<br/>
     *            使用CODE93 编码：OdCode.ECTYPE_CODE93；
     * @param pFileName
     *            输入参数，指定BMP文件。
     * @param codeWidth
     *            输入参数，指定条形码线条粗细，取值 1 ~ 8。
     * @param expectedWidth
     *            输入参数，指定转换产生的BMP宽度，必须大于0。
     * @param expectedHeight
     *            输入参数，指定转换产生的BMP高度，必须大于0。
     * @return true:生成成功；false:生成失败。
     */
    public boolean covertToBmpFile( int ecType, String pFileName, int codeWidth, int expectedWidth, int expectedHeight) {
        checkEncodeType(ecType);
        checkFilePath(pFileName);
        checkImageFactor(codeWidth, expectedWidth, expectedHeight);
        return idCode.create1DCodeWithExpectedWHFile(pFileName, ecType, codeWidth, expectedWidth, expectedHeight,
                codeData) == ENCODE_SUCCESS;
    }



    private static void checkEncodeType(int ecType) {
        // This range check relies on the types being contiguous from CODE39 (0) to CODE93 (9). A
        // new type outside that range must move these bounds.
        if(ecType < ECTYPE_CODE39 || ecType > ECTYPE_CODE93) {
            throw new IllegalArgumentException("ecType is not valid!");
        }
    }

    private static void checkImageFactor(int codeWidth, int expectedWidth, int expectedHeight) {
        // Accepts 1 to 8 inclusive.
        if(codeWidth <= 0 || codeWidth > 8) {
            throw new IllegalArgumentException("codeWidth must between 1 ~ 8.");
        }

        if(expectedWidth <= 0) {
            throw new IllegalArgumentException("expectedWidth must be grater than 0.");
        }

        if(expectedHeight <= 0) {
            throw new IllegalArgumentException("expectedHeight must be grater than 0.");
        }
    }

    private static void checkFilePath(String filePath) {
        // TextUtils.isEmpty rejects both null and "".
        if(TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("file patch can't be empty!");
        }
    }

    /**
     * Unlike the other checks, this one throws NullPointerException rather than
     * IllegalArgumentException.
     */
    private static void checkNotNull(BytesBuffer bb) {
        if(bb == null) {
            throw new NullPointerException("buffer can't be null!");
        }
    }
}
