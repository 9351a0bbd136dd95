package com.lanmelix.utils;

public class SM92MImageUtils {

    static {
        // The library is loaded at class initialization. If it is missing, the first use of this
        // class throws UnsatisfiedLinkError.
        System.loadLibrary("SM92M");
    }

    /**
     * 图像转换
     *
     * @param srcImage   源图像
     * @param nSrcWidth  源图像宽度
     * @param nSrcHeight 源图像高度
     * @param nDesWidth  目标图像宽度
     * @param nDesHeight 目标图像高度
     * @param x          末尾新增宽度
     * @param y          末尾新增高度
     * @param threshold  添加图像二值化
     * @return 转换结果
     */
    public native static int convertImage(byte[] srcImage, int nSrcWidth, int nSrcHeight, int nDesWidth, int nDesHeight,
                                          int x, int y, int threshold);

    /**
     * 计算SM92M的面积
     * @param srcImage 源图像
     * @param nSrcWidth 源图像宽度
     * @param nSrcHeight 源图像高度
     * @return 面积
     */
    public native static int imageArea(byte[] srcImage, int nSrcWidth, int nSrcHeight);

    public native static String version();
}
