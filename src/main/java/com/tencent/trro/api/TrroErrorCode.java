/*
 * Enumerates the SDK's error codes, and each constant carries a negative int that getValue
 * returns. INVALID_INIT_OPTIONS and INVALID_PARAM both hold -1, so the number alone cannot tell
 * these two constants apart.
 */
package com.tencent.trro.api;

/**
 * Trro SDK的错误码.
 */
public enum TrroErrorCode {
    /**
     * 初始化传参错误.
     */
    INVALID_INIT_OPTIONS(-1),
    /**
     * 无效参数
     */
    INVALID_PARAM(-1),
    /**
     * 初始化失败.
     */
    INIT_FALID(-2),
    /**
     * 连接超时.
     */
    CONNETCT_TIME_OUT(-3),
    /**
     * 控制指令传参错误.
     */
    INVALID_CONTORL_DATA_PARAM(-4),
    /**
     * 连接参数错误.
     */
    INVALID_CONNECT_PARAM(-5),
    /**
     * 空对象.
     */
    NULL_POINT_OBJECT(-7),

    CONNETCT_FAILED(-6);

    int mValue;

    private TrroErrorCode(int value) {
        mValue = value;
    }

    /**
     * 获取所有的 TrroErrorCode 枚举对象.
     *
     * @return 所有的TrroErrorCode枚举对象的列表.
     */
    public static TrroErrorCode[] getAllValues() {
        // Hand-written list that leaves out INVALID_PARAM and CONNETCT_FAILED, so it is not the
        // same as values().
        return new TrroErrorCode[]{
                INVALID_INIT_OPTIONS, INIT_FALID, CONNETCT_TIME_OUT, INVALID_CONTORL_DATA_PARAM,
                INVALID_CONNECT_PARAM, NULL_POINT_OBJECT};
    }

    public static TrroErrorCode[] getAll() {
        // Leaves out INVALID_INIT_OPTIONS and NULL_POINT_OBJECT, so its members differ from those
        // of getAllValues even where the values match.
        return new TrroErrorCode[]{INVALID_PARAM, INIT_FALID, CONNETCT_TIME_OUT, INVALID_CONTORL_DATA_PARAM,
                INVALID_CONNECT_PARAM, CONNETCT_FAILED};
    }

    /**
     * 获取错误码值.
     *
     * @return 错误码值.
     */
    public int getValue() {
        return mValue;
    }
}
