/*
 * Holds a fixed code and message plus a detail string that stays null until bindReason sets it and
 * getErrorData returns.
 */
package com.lanmelix.common;

public class MxError implements MxBaseError {

    public static final MxError Undefined = new MxError(Integer.MIN_VALUE, "Undefined");

    public static final MxError Success = new MxError(0, "Success");

    private final int Code;

    private final String Message;

    /**
     * 其他错误描述
     */
    private String SpecificReason;

    public MxError(int code, String message) {
        Code = code;
        Message = message;
    }

    /**
     * Mutates and returns this same instance, so a reason bound on a shared constant is seen by
     * all its holders.
     */
    public MxError bindReason(String specificReason) {

        this.SpecificReason = specificReason;
        return this;
    }

    @Override
    public int getCode() {
        return Code;
    }

    @Override
    public String getMessage() {
        return Message;
    }

    @Override
    public String getErrorData() {
        return SpecificReason;
    }
}
