/*
 * The bundle is looked up on each call with the default locale; a missing bundle or a message that
 * is no key passes through unchanged to {field} substitution.
 */
package com.ralvalor.framework.validation.validator.message;

import com.ralvalor.framework.validation.validator.ValidationContext;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 默认的消息插值：消息是调用方ValidationMessages资源中的Key时取其文本，再将{field}替换为字段名，
 * 无字段时替换为类的简单名称
 */
public class DefaultMessageInterpolator implements MessageInterpolator {

    private static final String BUNDLE_NAME = "ValidationMessages";

    @Override
    public String interpolate(String message, ValidationContext context) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
            // containsKey comes first because getString throws for an absent key.
            if (bundle.containsKey(message)) {
                message = bundle.getString(message);
            }
        } catch (MissingResourceException e) {
            // 调用方没有ValidationMessages资源，消息保持原样
        }
        // In the test, the class-level "{field} is bad" becomes "Single is bad".
        String name = context.getField() != null ? context.getField().getName() : context.getCls().getSimpleName();
        return message.replace("{field}", name);
    }
}
