/*
 * Holds one parsed JSON-RPC reply: protocol version, id, method name and the PrinterResponse
 * payload.
 */
package com.quadanor.api.printing.model;

import com.google.gson.JsonObject;

/**
 * General helper class for RPC Responses.
 */
public class RPCResponseHolder {

    public String jsonrpc;
    public PrinterResponse printerResponse;
    public int id;
    public String method;

    /**
     * Kept as a raw JsonObject and set only through setError; hasError is true whenever a non-null
     * object was stored.
     */
    private JsonObject error;

    @Override
    public String toString() {
        return method + "; id " + id + "; jsonrpc: " + jsonrpc + ", printerResponse: " + printerResponse
                + ", Error: " + getError();
    }

    public void setError(JsonObject error) {
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    public JsonObject getError() {
        return error;
    }

}
