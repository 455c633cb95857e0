package com.ralvalor.framework.validation.validator;

/**
 * accept takes Object rather than T, so any value can be checked before calling validate.
 */
public interface Validator<T> {    

    /**
     * 验证值
     *
     * @param context 验证上下文
     * @param value 待验证的值
     * @return 验证结果
     */
    public boolean validate(ValidationContext context, T value);

    /**
     * 是否接受待验证的值
     *
     * @param context 验证上下文
     * @param value 待验证的值
     * @return 是否接受
     */
    public boolean accept(ValidationContext context, Object value);
}
