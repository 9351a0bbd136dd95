/*
 * Immutable result made only through static factories. Every CreateFail variant leaves data null,
 * CreateSuccess uses the success code, and Create takes any code together with any data.
 */
package com.lanmelix.common;

/**
 * Result of a driver call: success is decided by the code alone (0). A failed result may still
 * carry data (e.g. the image that failed a quality check). sw1 holds the device status, or -1 when
 * the result was not built from a device reply.
 */
public class MxResult<T> {

    /**
     * Marks results not built from a device reply; every factory without an sw1 argument uses it.
     */
    public static final int NO_SW1 = -1;

    private final int mCode;
    private final String mMsg;
    private final int mSw1;
    private final T mData;

    private MxResult(int code, String msg, int sw1, T data) {
        mCode = code;
        mMsg = msg;
        mSw1 = sw1;
        mData = data;
    }

    /**
     * Only the code is compared; sw1 and the message play no part, so a result that carries a
     * device status can still succeed.
     */
    public boolean isSuccess() {
        return mCode == MxError.Success.getCode();
    }

    public T getData() {
        return mData;
    }

    public int getCode() {
        return mCode;
    }

    public int getSw1() {
        return mSw1;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * The error's message, followed by the reason bound with {@link MxError#bindReason} if any.
     */
    private static String messageOf(MxError e) {
        String reason = e.getErrorData();
        // For a message X and a bound reason Y the text is "X : Y"; without a reason it is the
        // message alone.
        return reason == null ? e.getMessage() : e.getMessage() + " : " + reason;
    }

    public static <T> MxResult<T> CreateFail(MxError e) {
        return new MxResult<>(e.getCode(), messageOf(e), NO_SW1, null);
    }

    public static <T> MxResult<T> CreateFail(int code, String msg) {
        return new MxResult<>(code, msg, NO_SW1, null);
    }

    /**
     * Rewraps another failure under this result's type: same sw1, code and message, no data.
     */
    public static <T> MxResult<T> CreateFail(MxResult<?> other) {
        // The data is dropped because its type need not match T; code, message and sw1 carry over.
        return new MxResult<>(other.getCode(), other.getMsg(), other.getSw1(), null);
    }

    public static <T> MxResult<T> CreateFail(int sw1, MxError e) {
        return new MxResult<>(e.getCode(), messageOf(e), sw1, null);
    }

    public static <T> MxResult<T> CreateFail(int sw1, int code, String msg) {
        return new MxResult<>(code, msg, sw1, null);
    }

    public static <T> MxResult<T> CreateSuccess() {
        return CreateSuccess(null);
    }

    public static <T> MxResult<T> CreateSuccess(T data) {
        return new MxResult<>(MxError.Success.getCode(), MxError.Success.getMessage(), NO_SW1, data);
    }

    /**
     * Copies a successful result and replaces its message (e.g. with stage timings).
     */
    public static <T> MxResult<T> CreateSuccess(MxResult<T> src, String msg) {
        // Code, sw1 and data are copied from src as they are, so a src that failed is still a
        // failure after the copy.
        return new MxResult<>(src.getCode(), msg, src.getSw1(), src.getData());
    }

    public static <T> MxResult<T> Create(MxError e) {
        // Same effect as CreateFail(MxError).
        return new MxResult<>(e.getCode(), messageOf(e), NO_SW1, null);
    }

    public static <T> MxResult<T> Create(int code, String msg, int sw1, T data) {
        return new MxResult<>(code, msg, sw1, data);
    }

    public static <T> MxResult<T> Create(int code, String msg, T data) {
        return new MxResult<>(code, msg, NO_SW1, data);
    }

    @Override
    public String toString() {
        return "MxResult{code=" + mCode + ", sw1=" + mSw1 + ", msg='" + mMsg + "', data=" + mData + "}";
    }
}
