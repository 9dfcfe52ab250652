/*
 * Carries sixteen values describing one order, taken in one positional constructor and exposed
 * only through getters. Fifteen are Strings, while orderTime is an Object, so readers must cast it
 * to whatever type the builder stored. Service and region names come in Arabic and English pairs
 * next to their ids. Nothing is validated or converted, so empty or null arguments are kept
 * exactly as given.
 */
package Database;

public class OrderTable {

    String orderNum,clientId,serviceId,serviceName_ar,serviceName_en,serviceImage,regionId,regionName_ar,regionName_en;
    /**
     * Unlike its neighbours, orderTime is an Object, so any value is accepted here and its real
     * type is known only to the code that built the instance.
     */
    Object orderTime;
    String orderDesc,prefTime_pos,orderStatus_pos;
    /**
     * Coordinates are kept as text and never parsed here, so a caller that needs numbers must
     * convert them and deal with malformed strings itself.
     */
    String finalLat,finalLng,finalLocation;

    /**
     * Fifteen of the sixteen parameters are Strings in a fixed order, so swapping two of them
     * still compiles and silently stores values under the wrong getters.
     */
    public OrderTable(String orderNum, String clientId, String serviceId, String serviceName_ar, String serviceName_en, String serviceImage, String regionId, String regionName_ar, String regionName_en, Object orderTime, String orderDesc, String prefTime_pos, String orderStatus_pos, String finalLat, String finalLng, String finalLocation) {
        this.orderNum = orderNum;
        this.clientId = clientId;
        this.serviceId = serviceId;
        this.serviceName_ar = serviceName_ar;
        this.serviceName_en = serviceName_en;
        this.serviceImage = serviceImage;
        this.regionId = regionId;
        this.regionName_ar = regionName_ar;
        this.regionName_en = regionName_en;
        this.orderTime = orderTime;
        this.orderDesc = orderDesc;
        this.prefTime_pos = prefTime_pos;
        this.orderStatus_pos = orderStatus_pos;
        this.finalLat = finalLat;
        this.finalLng = finalLng;
        this.finalLocation = finalLocation;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getClientId() {
        return clientId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName_ar() {
        return serviceName_ar;
    }

    public String getServiceName_en() {
        return serviceName_en;
    }

    public String getServiceImage() {
        return serviceImage;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getRegionName_ar() {
        return regionName_ar;
    }

    public String getRegionName_en() {
        return regionName_en;
    }

    public Object getOrderTime() {
        return orderTime;
    }

    public String getOrderDesc() {
        return orderDesc;
    }

    public String getPrefTime_pos() {
        return prefTime_pos;
    }

    public String getOrderStatus_pos() {
        return orderStatus_pos;
    }

    public String getFinalLat() {
        return finalLat;
    }

    public String getFinalLng() {
        return finalLng;
    }

    public String getFinalLocation() {
        return finalLocation;
    }
}
