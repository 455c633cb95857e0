package com.ralvalor.framework.validation.validator.message;

import com.ralvalor.framework.validation.validator.ValidationContext;

/**
 * Turns a warning message key into localized text, using the validation context.
 */
public interface MessageInterpolator {
    
    /**
     * 自定义国际化警告信息的处理逻辑
     *
     * @param message 警告信息的Key
     * @param context 上下文
     * @return 国际化后的信息
     */
    public String interpolate(String message, ValidationContext context);
    
}
