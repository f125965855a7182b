/*
 * A plain bean for one request parameter: the id of the request it belongs to, the parameter's
 * name, its value held as text, and the name of its type, plus its own row id.
 */
package com.velnevia;

/**
 * One parameter of a request, with its value as text and the name of its type.
 */
public class RequestParameterBean {

    /**
     * Starts at 0 and only changes through setId, because neither constructor sets it.
     */
    private int id;
    private int requestId;
    private String paramName;
    /**
     * Kept as a String whatever the type is; paramType only names that type and nothing here
     * converts the value.
     */
    private String paramValue;
    private String paramType;

    public RequestParameterBean() {
    }

    /**
     * Fills every field except id, so a bean made this way keeps id 0 until setId is called.
     */
    public RequestParameterBean(int requestId, String paramName, String paramValue, String paramType) {
        this.requestId = requestId;
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.paramType = paramType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }
}
