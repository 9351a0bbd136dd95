package com.lanmelix.common;

public class MxResultTransformUtils {

    /**
     * @param source                         源处理结果
     * @param convertDataTypeOfSourceResult  对源处理结果返回数据进行类型转换
     */
    public static <From, To> MxResult<To> map(MxResult<From> source,
                                              MxFun<From, To> convertDataTypeOfSourceResult) {

        // The converter runs only on success; a failure is rebuilt with its sw1, code and message
        // and no data.
        if (source.isSuccess()) {
            To convert = convertDataTypeOfSourceResult.convert(source.getData());
            return MxResult.CreateSuccess(convert);
        } else {
            return MxResult.CreateFail(source.getSw1(), source.getCode(), source.getMsg());
        }
    }

    /**
     * The MxFun of the UART protocol, written as an anonymous class with transform.
     */
    public abstract static class MxResultTransform<From, To> implements MxFun<From, To> {

        public abstract To transform(From from);

        @Override
        public To convert(From from) {
            return transform(from);
        }
    }
}
