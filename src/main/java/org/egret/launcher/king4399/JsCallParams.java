package org.egret.launcher.king4399;

/**
 * One message of the JS bridge: the call's type and data and the id its answer goes back under,
 * and the error of the answer.
 */
public class JsCallParams {
    /**
     * Fields are private and reached through getter and setter pairs, whose names give the bean
     * property names.
     */
    private String type;
    private Object data;
    private String callbackId;
    private String err;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }
}
