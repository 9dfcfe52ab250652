/*
 * Holds three strings fixed by the constructor and read back through getters, with no setters or
 * checks, so nulls pass straight through.
 */
package Database;

public class EvaluationTable {
    String orderNum;
    String evalText,evalPercent;
    public EvaluationTable(String orderNum, String evalText, String evalPercent) {
        this.orderNum = orderNum;
        this.evalText = evalText;
        this.evalPercent = evalPercent;
    }


    public String getOrderNum() {
        return orderNum;
    }

    public String getEvalText() {
        return evalText;
    }

    public String getEvalPercent() {
        return evalPercent;
    }
}
