/*
 * Pairs an order number with an image URL string; both are set once at construction and returned
 * unchanged by the getters.
 */
package Database;

public class OrderImagesTable {
    String orderNum,imageUrl;

    public OrderImagesTable(String orderNum, String imageUrl) {
        this.orderNum = orderNum;
        this.imageUrl = imageUrl;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
