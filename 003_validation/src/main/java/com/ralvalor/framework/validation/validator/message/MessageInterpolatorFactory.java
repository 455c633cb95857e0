/*
 * Hands out message interpolators, creating a new DefaultMessageInterpolator on every call rather
 * than sharing one.
 */
package com.ralvalor.framework.validation.validator.message;

public class MessageInterpolatorFactory {
    
    public static MessageInterpolator getInterpolator(){
        return new DefaultMessageInterpolator();
    }
    
    
}
