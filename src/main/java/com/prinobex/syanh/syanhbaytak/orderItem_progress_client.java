/*
 * Holds one order as a client sees it: the order fields as strings, plus the provider's phone,
 * image and name. The constructor copies each argument into its field. The class offers getters
 * and no setters, but the fields have package access, so code in this package can still change
 * them.
 */
package com.prinobex.syanh.syanhbaytak;

public class orderItem_progress_client {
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
    String spPhone;
    String image;
    String spName;

    /**
     * All thirteen parameters are Strings, so arguments in the wrong order still compile; callers
     * must match this order exactly.
     */
    public orderItem_progress_client(String orderNum, String spId, String clientId, String offerId, String orderTime, String serviceName, String orderStatus, String expectedCost, String expectedTime, String orderDesc, String spPhone, String image, String spName) {
        this.orderNum = orderNum;
        this.spId = spId;
        this.clientId = clientId;
        this.offerId = offerId;
        this.orderTime = orderTime;
        // The field is spelled ServiceName with a capital S, so this assignment needs no this
        // prefix; getServiceName returns it.
        ServiceName = serviceName;
        this.orderStatus = orderStatus;
        this.expectedCost = expectedCost;
        this.expectedTime = expectedTime;
        this.orderDesc = orderDesc;
        this.spPhone = spPhone;
        this.image = image;
        this.spName = spName;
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

    public String getSpPhone() {
        return spPhone;
    }

    public String getImage() {
        return image;
    }

    public String getSpName() {
        return spName;
    }
}
