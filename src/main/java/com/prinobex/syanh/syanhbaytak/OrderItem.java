/*
 * Holds the six display strings of one order row; they are set once in the constructor and read
 * only through getters.
 */
package com.prinobex.syanh.syanhbaytak;

/**
 * One row of the new-orders lists (client and provider).
 */
public class OrderItem {

    String image;
    String time;
    String service_name;
    String service_status;
    String order_num;
    String order_desc;

    /**
     * All six arguments are Strings and positional, so callers must keep this exact order: image,
     * time, name, status, number, description.
     */
    public OrderItem(String image, String time, String service_name, String service_status, String order_num, String order_desc) {
        this.image = image;
        this.time = time;
        this.service_name = service_name;
        this.service_status = service_status;
        this.order_num = order_num;
        this.order_desc = order_desc;
    }

    public String getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }

    public String getService_name() {
        return service_name;
    }

    public String getService_status() {
        return service_status;
    }

    public String getOrder_num() {
        return order_num;
    }

    public String getOrder_desc() {
        return order_desc;
    }
}
