package com.tencent.trro.api;

public enum TrroErrorCode {
    INVALID_INIT_OPTIONS(-1),  //初始化参数无效
    INIT_FALID(-2), //初始化失败
    CONNETCT_TIME_OUT(-3), //连接超时
    INVALID_CONTORL_DATA_PARAM(-4), //发送消息，入参无效
    INVALID_CONNECT_PARAM(-5), //连接参数无效
    NULL_POINT_OBJECT(-5); //空指针错误

    /**
     * Each constant carries a negative integer code, exposed through getValue.
     */
    TrroErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    int mValue;
}
