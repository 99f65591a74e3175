/*
 * Simple status result. ok holds "ok" or "Not ok", isOk tests for exactly "ok", and an optional
 * result string rides along.
 */
package com.quadanor.api.model;

import com.google.gson.annotations.Expose;

public class Ok {
    @Expose
    private String ok;
    @Expose
    private String error;
    private String result;

    public Ok(boolean status) {
        ok = status ? "ok" : "Not ok";
    }

    public Ok(boolean status, String result) {
        this(status);
        this.result = result;
    }

    public String getOk() {
        return ok;
    }

    /**
     * Any other value, including null, counts as not ok.
     */
    public boolean isOk() {
        return "ok".equals(ok);
    }

    public void setOk(String ok) {
        this.ok = ok;
    }

    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    public String toString() {
        return super.toString() + ", ok " + isOk() + ", error " + error + ", result: " + result;
    }
}
