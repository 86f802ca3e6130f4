/*
 * Describes one picture variant by its width, height, link and type.
 */
package com.sollano.retrofitutils.response;

/**
 * 描述:图片尺寸样式
 */
public class Pictures {

    public int width;

    public String link;

    public String type;

    public int height;
}
