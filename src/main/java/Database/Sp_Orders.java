/*
 * Carries twenty-five values tied to one spId, offerId and orderNum: offer terms, cancellation
 * details, the sp_ progress fields, and the client's closing status, cost and rating. All of them
 * arrive through one positional constructor and leave only through getters, with no setters,
 * checks or conversion. Costs, times and the rating percent stay as Strings, so any arithmetic or
 * comparison is left to the caller.
 */
package Database;

public class Sp_Orders {

    String spId,offerId,orderNum,clientId;
    /**
     * Status, cost and time values are free text here; nothing limits them to a fixed set of
     * states or to a numeric form.
     */
    String orderStatus,offerTime,expectedCost,expectedTime,offer_desc;
    String visit_cost,assurance_time;
    /**
     * orderTime is an Object kept exactly as passed, so readers must know its actual type and cast
     * it.
     */
    Object orderTime;
    String cancel_user,cancel_reason,sp_order_status,sp_call,sp_answer,sp_date,sp_time,sp_cost;
    /**
     * Like orderTime, this finish timestamp is an Object rather than a String, the only other
     * non-String field, so its runtime type depends on whoever constructed the record.
     */
    Object sp_service_finish_date_time;
    /**
     * The client rating percent is a String, so a caller computing averages must parse it and
     * handle empty or non-numeric values itself.
     */
    String client_order_status,client_cost,client_eval_text_for_Sp,client_eval_percent_for_Sp;

    /**
     * The twenty-five parameters follow the field order above, and twenty-three of them are
     * Strings, so transposing neighbours such as expectedCost and expectedTime compiles and goes
     * unnoticed. A caller with no value yet for a later field must still pass something, and the
     * getter returns it unchanged.
     */
    public Sp_Orders(String spId, String offerId, String orderNum, String clientId, String orderStatus, String offerTime, String expectedCost, String expectedTime, String offer_desc, String visit_cost, String assurance_time, Object orderTime, String cancel_user, String cancel_reason, String sp_order_status, String sp_call, String sp_answer, String sp_date, String sp_time, String sp_cost, Object sp_service_finish_date_time, String client_order_status, String client_cost, String client_eval_text_for_Sp, String client_eval_percent_for_Sp) {
        this.spId = spId;
        this.offerId = offerId;
        this.orderNum = orderNum;
        this.clientId = clientId;
        this.orderStatus = orderStatus;
        this.offerTime = offerTime;
        this.expectedCost = expectedCost;
        this.expectedTime = expectedTime;
        this.offer_desc = offer_desc;
        this.visit_cost = visit_cost;
        this.assurance_time = assurance_time;
        this.orderTime = orderTime;
        this.cancel_user = cancel_user;
        this.cancel_reason = cancel_reason;
        this.sp_order_status = sp_order_status;
        this.sp_call = sp_call;
        this.sp_answer = sp_answer;
        this.sp_date = sp_date;
        this.sp_time = sp_time;
        this.sp_cost = sp_cost;
        this.sp_service_finish_date_time = sp_service_finish_date_time;
        this.client_order_status = client_order_status;
        this.client_cost = client_cost;
        this.client_eval_text_for_Sp = client_eval_text_for_Sp;
        this.client_eval_percent_for_Sp = client_eval_percent_for_Sp;
    }

    public String getSpId() {
        return spId;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getClientId() {
        return clientId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getExpectedCost() {
        return expectedCost;
    }

    public String getExpectedTime() {
        return expectedTime;
    }

    public String getOffer_desc() {
        return offer_desc;
    }

    public String getVisit_cost() {
        return visit_cost;
    }

    public String getAssurance_time() {
        return assurance_time;
    }

    public Object getOrderTime() {
        return orderTime;
    }

    public String getCancel_user() {
        return cancel_user;
    }

    public String getCancel_reason() {
        return cancel_reason;
    }

    public String getSp_order_status() {
        return sp_order_status;
    }

    public String getSp_call() {
        return sp_call;
    }

    public String getSp_answer() {
        return sp_answer;
    }

    public String getSp_date() {
        return sp_date;
    }

    public String getSp_time() {
        return sp_time;
    }

    public String getSp_cost() {
        return sp_cost;
    }

    public Object getSp_service_finish_date_time() {
        return sp_service_finish_date_time;
    }

    public String getClient_order_status() {
        return client_order_status;
    }

    public String getClient_cost() {
        return client_cost;
    }

    public String getClient_eval_text_for_Sp() {
        return client_eval_text_for_Sp;
    }

    public String getClient_eval_percent_for_Sp() {
        return client_eval_percent_for_Sp;
    }
}
