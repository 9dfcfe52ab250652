/*
 * Holds one service's id, Arabic and English names, image reference and a boolean flag, which
 * GridAdapter reads through the getters.
 */
package com.prinobex.syanh.syanhbaytak;

public class ItemService {
    String ServiceId,ServiceName_ar,ServiceName_en,ServiceImage;
    boolean check;

    /**
     * Leaves every string null and check false unless the fields are set directly from within the
     * package.
     */
    ItemService(){}

    public ItemService(String serviceId, String serviceName_ar, String serviceName_en, String serviceImage, boolean c) {
        ServiceId = serviceId;
        ServiceName_ar = serviceName_ar;
        ServiceName_en = serviceName_en;
        ServiceImage = serviceImage;
        check=c;

    }

    public String getServiceId() {
        return ServiceId;
    }

    public String getServiceName_ar() {
        return ServiceName_ar;
    }

    public String getServiceName_en() {
        return ServiceName_en;
    }

    public String getServiceImage() { return ServiceImage; }

    public boolean isCheck() {
        return check;
    }
}
