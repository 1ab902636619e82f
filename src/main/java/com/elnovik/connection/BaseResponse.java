package com.elnovik.connection;

/**
 * Fields every backend answer carries: whether it succeeded, the error text and its mapped code.
 */
public class BaseResponse {
    public boolean success;
    public String error;
    public int errorCode;
}
