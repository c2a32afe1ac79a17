/*
 * Groups 28 int request codes in one interface. All the values are distinct and below 65536, so
 * each fits in the lower 16 bits that FragmentActivity allows for request codes.
 */
package com.vellevio.workplace.core.utils;

public interface RequestCodes {

    /**
     * A new code should likewise be unique and under 65536.
     */
    public static final int REQUEST_CODE_56782 = 56782;
    public static final int REQUEST_CODE_11519 = 11519;
    public static final int REQUEST_CODE_13184 = 13184;
    public static final int REQUEST_CODE_32583 = 32583;
    public static final int REQUEST_CODE_63884 = 63884;
    public static final int REQUEST_CODE_37024 = 37024;
    public static final int REQUEST_CODE_35121 = 35121;
    public static final int REQUEST_CODE_4661 = 4661;
    public static final int REQUEST_CODE_36302 = 36302;
    public static final int REQUEST_CODE_3590 = 3590;
    public static final int REQUEST_CODE_9187 = 9187;
    public static final int REQUEST_CODE_1692 = 1692;
    public static final int REQUEST_CODE_26479 = 26479;
    public static final int REQUEST_CODE_12107 = 12107;
    public static final int REQUEST_CODE_60649 = 60649;
    public static final int REQUEST_CODE_62510 = 62510;
    public static final int REQUEST_CODE_44286 = 44286;
    public static final int REQUEST_CODE_63724 =     63724;
    public static final int REQUEST_CODE_41208 = 41208;
    public static final int REQUEST_CODE_55079 = 55079;
    public static final int REQUEST_CODE_36238 =      36238;
    public static final int REQUEST_CODE_6593 =      6593;
    public static final int REQUEST_CODE_8833 =     8833;
    public static final int REQUEST_CODE_61580 =     61580;
    public static final int REQUEST_CODE_26994 =       26994;
    public static final int REQUEST_CODE_28513 =      28513;
    public static final int REQUEST_CODE_26168 =      26168;
    public static final int REQUEST_CODE_56982 =       56982;
}
