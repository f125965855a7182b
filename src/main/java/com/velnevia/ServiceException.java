/*
 * A runtime exception whose message carries a brace-wrapped error description, e.g. code 404 and
 * type "A" give "{code:404,type:A,msg:...,detailMsg:...}". No stack trace is captured because
 * fillInStackTrace returns this, and toString prints the message alone.
 */
package com.velnevia;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(int code,String type, String msg,String detailMsg) {
        super("{code:"+code+",type:"+type+",msg:"+msg+",detailMsg:"+detailMsg+"}");
    }
    public ServiceException(JSONObject result) {
        super(result.toString());
    }
    public ServiceException(String message) {
        super(message);
    }
    /**
     * Adds detailMsg to the caller's own JSONObject before taking its text.
     */
    public ServiceException(JSONObject result,String detailMsg) throws JSONException {
        super(result.put("detailMsg",detailMsg).toString());
    }
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
    @Override
    public String toString() {
        return getLocalizedMessage();
    }
}
