/*
 * Links one order number to one sub-service id, so an order with several sub-services needs one
 * instance for each pair.
 */
package Database;

public class Order_SubServices {
    String orderNum,subServiceId;

    public Order_SubServices(String orderNum, String subServiceId) {
        this.orderNum = orderNum;
        this.subServiceId = subServiceId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getSubServiceId() {
        return subServiceId;
    }
}
