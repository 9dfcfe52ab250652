/*
 * Holds one order as a provider sees it: the same order fields as strings, with the client's phone
 * and an image. Each constructor argument is copied into its field. Getters are the only methods,
 * but the fields have package access, so code in this package can still assign them.
 */
package com.prinobex.syanh.syanhbaytak;

public class orderItem_progress_sp {
    String orderNum;
    String spId;
    String clientId;
    String offerId;
    String orderTime;
    String ServiceName;
    String orderStatus;
    String expectedCost;
    String expectedTime;
    String orderDesc;
    String clientPhone;
    String image;

    /**
     * The twelve String parameters must be passed in exactly this order, since swapped arguments
     * of the same type still compile.
     */
    public orderItem_progress_sp(String orderNum, String spId, String clientId, String offerId, String orderTime, String serviceName, String orderStatus, String expectedCost, String expectedTime, String orderDesc, String clientPhone, String image) {
        this.orderNum = orderNum;
        this.spId = spId;
        this.clientId = clientId;
        this.offerId = offerId;
        this.orderTime = orderTime;
        ServiceName = serviceName;
        this.orderStatus = orderStatus;
        this.expectedCost = expectedCost;
        this.expectedTime = expectedTime;
        this.orderDesc = orderDesc;
        this.clientPhone = clientPhone;
        this.image = image;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getSpId() {
        return spId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getServiceName() {
        return ServiceName;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getExpectedCost() {
        return expectedCost;
    }

    public String getExpectedTime() {
        return expectedTime;
    }

    public String getOrderDesc() {
        return orderDesc;
    }

    /**
     * The client's phone is the contact stored for this view; there is no provider phone or name
     * field here.
     */
    public String getClientPhone() {
        return clientPhone;
    }

    public String getImage() {
        return image;
    }
}
