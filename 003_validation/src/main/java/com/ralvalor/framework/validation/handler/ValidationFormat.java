/*
 * Contract for turning a ValidationResult into a string.
 */
package com.ralvalor.framework.validation.handler;

import com.ralvalor.framework.validation.validator.ValidationResult;

public interface ValidationFormat {

	String format(ValidationResult result);
}
