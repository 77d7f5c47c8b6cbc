/*
 * Holds an error code and a message, readable only through getters, for API feed types to extend.
 */
package com.bradabex.iamhope.model;

import java.io.Serializable;

public class ApiFeed implements Serializable {
    protected Integer error;
    protected String message;

    public Integer getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
