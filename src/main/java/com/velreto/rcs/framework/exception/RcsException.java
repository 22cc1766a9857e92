/*
 * Unchecked exception whose message is just its code. getMessage returns the code, so an exception
 * from the no-argument constructor has a null message.
 */
package com.velreto.rcs.framework.exception;

public class RcsException extends RuntimeException {

    private String code;

    public RcsException(){

    }

    public RcsException(String code){
        super(code);
        this.code = code;
    }

    public RcsException(String code, Throwable t){
        super(code, t);
        this.code = code;
    }

    @Override
    public String getMessage() {
        return code;
    }

}
