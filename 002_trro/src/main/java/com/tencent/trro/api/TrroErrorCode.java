package com.tencent.trro.api;

public enum TrroErrorCode {

    /**
     * 无效参数
     */
    INVALID_PARAM(-1),
    /**
     * sdk 初始化失败
     */
    INIT_FALID(-2),
    /** 连接超时 */
    CONNETCT_TIME_OUT(-3),

    /** 无效指令参数 */
    INVALID_CONTORL_DATA_PARAM(-4),

    /** 无效的连接参数 */
    INVALID_CONNECT_PARAM(-5),

    CONNETCT_FAILED(-6);

    int mValue;

    TrroErrorCode(int code) {
        mValue = code;
    }

    /**
     * The constants are listed by hand rather than through values(), so a new constant must also
     * be added here.
     */
    public static TrroErrorCode[] getAll() {
        return new TrroErrorCode[]{INVALID_PARAM, INIT_FALID, CONNETCT_TIME_OUT, INVALID_CONTORL_DATA_PARAM,
                INVALID_CONNECT_PARAM, CONNETCT_FAILED};
    }

    public int getValue() {
        return mValue;
    }
}
