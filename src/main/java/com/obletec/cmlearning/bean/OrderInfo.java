/*
 * Holds one order's number, item name and fee, with the fee kept as a string in fen, and formats
 * that fee for display in yuan.
 */
package com.obletec.cmlearning.bean;

import java.io.Serializable;

/**
 * 订单信息
 */
public class OrderInfo implements Serializable {
    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 内容名称
     */
    private String contentName;

    /**
     * 订单金额，单位：分
     */
    private String orderFee;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getOrderFee() {
        return orderFee;
    }

    public void setOrderFee(String orderFee) {
        this.orderFee = orderFee;
    }

    /**
     * 格式化订单金额，单位：元，保留两位小数（分转换为元）
     */
    public String getFormattedOrderFee() {
        // Example: an orderFee of "1999" parses to 1999.0, which divided by 100 is 19.99 and
        // prints as "19.99元". A null or non-numeric fee makes parseDouble throw. The format uses
        // the default locale, so its decimal separator may differ.
        return String.format("%.2f元", Double.parseDouble(getOrderFee()) / 100);
    }
}
