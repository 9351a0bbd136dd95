/*
 * Functional interface converting a value of type From into type To.
 */
package com.lanmelix.common;

/**
 * 返回值类型转换，或者基于返回值类型的封装
 */
public interface MxFun<From, To> {

    To convert(From from);

}
