package com.prinobex.syanh.syanhbaytak;

/**
 * One step of the provider's order timeline: its text, a second line (empty for none) and its state.
 */
public class TimeLineModel {

    String message;
    String date;
    OrderStatus status;

    public TimeLineModel(String message, String date, OrderStatus status) {
        this.message = message;
        this.date = date;
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public OrderStatus getStatus() {
        return status;
    }
}
