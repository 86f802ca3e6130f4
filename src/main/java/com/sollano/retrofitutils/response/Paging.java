/*
 * Paging links from the server: next, previous, first and last page, as strings.
 */
package com.sollano.retrofitutils.response;

import java.io.Serializable;

/**
 * 描述:分页数据
 */
public class Paging implements Serializable {

    public String next;
    public String previous;
    public String first;
    public String last;
}
