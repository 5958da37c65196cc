package net.welvivan.topup.models;

import java.io.Serializable;

/**
 * Outcome of an API call: "s", "m", and r.url and r.pid when the reply has them. Message, url and
 * pid stay "" until set, as callers compare them with "".
 */
public class ModelApiResult implements Serializable {
    private boolean success = false;
    private String message = "";
    private String url = "";
    private String pid = "";

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
