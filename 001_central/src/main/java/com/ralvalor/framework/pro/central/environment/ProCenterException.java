/*
 * Unchecked exception this package throws to stop startup on configuration errors, with an
 * optional cause.
 */
package com.ralvalor.framework.pro.central.environment;

class ProCenterException extends RuntimeException{
    ProCenterException(String message) {
        super(message);
    }

    ProCenterException(String message,Throwable cause){
        super(message,cause);
    }
}
