package com.sollano.retrofitutils.response;

/**
 * 描述: <br>
 * subject	商品名称	String	√ <br>
 * total_amount	总金额	double	√ <br>
 * currency	货币	String	√ <br>
 */

public class OrderItem {
    public String subject;
    /**
     * The amount is a double, and the currency is kept separately as a String.
     */
    public double total_amount;
    public String currency;
}
