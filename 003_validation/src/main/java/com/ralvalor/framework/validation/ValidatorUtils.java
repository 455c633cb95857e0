/*
 * Validates an object and the objects it refers to, using field and class metadata kept in a
 * static cache. validate rejects null, then cacheClassMetadata stores metadata for the bean's
 * class and every referenced class reachable from it. Next, validateBean runs class-level
 * validators for the requested groups and field validators for each field. validateBean,
 * executeFieldValidation and validateObj call one another recursively, sharing one list of visited
 * objects, which stops cycles, and one ValidationResult that validators append errors to.
 * interpolateMessage then rewrites the newest error's message. Validator instances are built once
 * per class and reused by every later call.
 */
package com.ralvalor.framework.validation;

import com.ralvalor.framework.validation.metadata.AnnotationMetadata;
import com.ralvalor.framework.validation.metadata.ClassMetadata;
import com.ralvalor.framework.validation.metadata.FieldMetadata;
import com.ralvalor.framework.validation.utils.ClassMetadataHelper;
import com.ralvalor.framework.validation.utils.FieldUtils;
import com.ralvalor.framework.validation.utils.ObjectUtils;
import com.ralvalor.framework.validation.validator.ValidationContext;
import com.ralvalor.framework.validation.validator.ValidationException;
import com.ralvalor.framework.validation.validator.ValidationResult;
import com.ralvalor.framework.validation.validator.Validator;
import com.ralvalor.framework.validation.validator.message.MessageInterpolatorFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <ul>
 * <li><b>description：</b>校验工具类</li>
 * </ul>
 */
public class ValidatorUtils {

    /** 使用的校验器集合 */
    private static ConcurrentHashMap<Class<? extends Validator>, Validator> CLASS_VALIDATOR_MAP = new ConcurrentHashMap<>();

    /** 使用的类元数据集合 <类,类元数据> */
    private static ConcurrentHashMap<Class<?>, ClassMetadata> CLASS_METADATA_MAP = new ConcurrentHashMap<>();

    /**
     * 默认是否失败即中断
     */
    private static boolean DEFAULT_FAIL_FAST = false;

    /**
     * 校验java bea，如果校验器用到 request ，session等web环境信息，请在外部实现
     *
     * @param bean
     * @return
     */
    public static ValidationResult validate(Object bean, String... groups) {
        // DEFAULT_FAIL_FAST is false, so this overload collects every error instead of stopping at
        // the first.
        return validate(bean, DEFAULT_FAIL_FAST, groups);
    }

    /**
     * 校验java bean
     *
     * @param bean
     *        待校验持久化实体类
     * @param failFast
     *        是否失败即停止校验
     * @param groups
     *        分组
     * @return 校验结果
     */
    public static ValidationResult validate(Object bean, boolean failFast, String... groups) {
        if (bean == null) {
            throw new IllegalArgumentException("验证对象不可为空");
        }
        // Caching has to happen first, because getClassMetadata only reads the map and never
        // builds metadata.
        cacheClassMetadata(bean);

        // Visited objects are found with contains, which uses equals, so an object equal to one
        // already visited is also skipped.
        List<Object> validatedValues = new ArrayList<>();

        ValidationResult result = new ValidationResult();
        validateBean(bean, failFast, validatedValues, result, groups);
        validatedValues = null;
        return result;
    }

    /**
     * 获取并缓存类元数据,以bean为入口构建所有类元数据
     *
     * @param bean
     * @see void
     */
    private static void cacheClassMetadata(Object bean) {
        // An early return here means an earlier call already cached this class; the entry stored
        // below is keyed by the metadata's getCls().
        ClassMetadata classMetadata = CLASS_METADATA_MAP.get(bean.getClass());
        if (classMetadata != null) {
            return;
        }

        classMetadata = FieldUtils.filterFields(bean);
        // putIfAbsent keeps an entry already stored by another thread; the metadata built here is
        // still walked below.
        CLASS_METADATA_MAP.putIfAbsent(classMetadata.getCls(), classMetadata);

        // NOTE:bean实际类型，包含多层引用，应说明避免递归引用
        List<FieldMetadata> fieldMetadatas = classMetadata.getFieldMetadatas();
        if (fieldMetadatas == null || fieldMetadatas.isEmpty()) {
            return;
        } else {
            // References at every depth are added to the cache: the fields of a newly cached
            // reference are appended to the list and walked in turn, and a class already cached
            // is not walked again.
            fieldMetadatas = new ArrayList<>(fieldMetadatas);
            // size() is read again on each pass because the list grows while it is being walked.
            // Example: the root has fields A, which refers to X, and B; X has fields C and D. The
            // list grows from 2 to 4 entries, and C and D are then checked in turn.
            for (int i = 0; i < fieldMetadatas.size(); i++) {
                ClassMetadata reference = fieldMetadatas.get(i).getReference();
                // putIfAbsent returns null only the first time a class is added, so each class's
                // fields are appended at most once. This ends the walk for cyclic class references
                // such as X to Y to X.
                if (reference != null && CLASS_METADATA_MAP.putIfAbsent(reference.getCls(), reference) == null
                        && reference.getFieldMetadatas() != null) {
                    fieldMetadatas.addAll(reference.getFieldMetadatas());
                }
            }
        }
    }

    /**
     * 获取对象的类元数据 ，此次调用前类元数据已缓存完毕
     *
     * @param bean
     * @return
     * @see ClassMetadata
     */
    private static ClassMetadata getClassMetadata(Object bean) {
        // The lookup uses the class given by ObjectUtils.getElementClass, which can differ from
        // bean.getClass(); it must match a key stored during caching.
        Class<?> realClass = ObjectUtils.getElementClass(bean);
        return CLASS_METADATA_MAP.get(realClass);
    }

    /**
     * 校验实体
     *
     * @param bean
     * @param failFast
     * @param validatedValues
     * @param result
     * @param groups
     * @return
     * @see boolean
     */
    private static boolean validateBean(Object bean, boolean failFast,
            List<Object> validatedValues, ValidationResult result, String... groups) {
        try {

            // 避免递归校验
            if (validatedValues.contains(bean)) {
                // An object already visited adds no errors and counts as valid.
                return true;
            }
            validatedValues.add(bean);
            // Errors added from here on, including those from nested objects, make this method
            // return false. Example: 3 errors before and 5 after gives false.
            int errorCount = result.getErrors().size();

            ClassMetadata classMetadata = getClassMetadata(bean);

            // The metadata returned for the requested groups drives both the class-level and the
            // field-level checks below.
            classMetadata = ClassMetadataHelper.loadByGroups(classMetadata, groups);

            // A fail-fast stop inside class validation only ends that method; the field checks
            // below still run.
            executeClassValidation(bean, failFast, result, classMetadata, groups);

            List<FieldMetadata> fieldMetadatas = classMetadata.getFieldMetadatas();
            if (fieldMetadatas != null && !fieldMetadatas.isEmpty()) {
                // A null iterator means a single bean; otherwise each element that is not null is
                // checked against the same class metadata.
                Iterator iterator = ObjectUtils.toIter(bean);
                if (iterator == null) {
                    executeFieldValidation(bean, failFast, validatedValues, result, classMetadata);
                } else {
                    while (iterator.hasNext()) {
                        Object object = iterator.next();
                        if (object != null) {
                            executeFieldValidation(object, failFast, validatedValues, result,
                                    classMetadata);
                        }
                    }
                }

            }
            return result.getErrors().size() == errorCount;
        } catch (Exception e) {
            // Every exception is wrapped, including ValidationExceptions from nested calls, so a
            // failure deep in the graph is wrapped once per level. The message includes the bean's
            // toString().
            throw new ValidationException("验证对象时出错，验证对象为" + bean, e);
        }

    }

    /**
     * 执行类级别校验，校验失败收集错误
     *
     * @param bean
     * @param failFast
     * @param result
     * @param classMetadata
     * @see void
     */
    @SuppressWarnings("unchecked")
    private static void executeClassValidation(Object bean, boolean failFast,
            ValidationResult result, ClassMetadata classMetadata, String... groups) {

        // Class-level validators run only when group names are given. Calls with no groups skip
        // them, including every nested validateBean call made from validateObj.
        boolean groupCheck = groups != null && groups.length > 0;
        Map<String, Class<? extends Validator>> groupClassValidatorMap = classMetadata.getGroupClassValidatorMap();
        if (!groupCheck || groupClassValidatorMap == null || groupClassValidatorMap.isEmpty()) {
            return;
        }

        for (String group : groups) {
            Class<? extends Validator> validatorClass = groupClassValidatorMap.get(group);
            if (validatorClass == null) {
                continue;
            }
            // The validator receives the result through the context. Any validator that returns
            // false must add an error first, because interpolateMessage rewrites the last error in
            // the list.
            ValidationContext context = new ValidationContext();
            context.setCls(classMetadata.getCls());
            context.setResult(result);
            Validator validator = getValidator(validatorClass);
            Iterator iterator = ObjectUtils.toIter(bean);
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    // accept decides whether this validator applies to the value at all; validate
                    // runs only for accepted values.
                    if (validator.accept(context, object) && !validator.validate(context, object)) {
                        interpolateMessage(result, context);
                        if (failFast) {
                            // The remaining elements and groups are not checked.
                            return;
                        }
                    }
                }
            } else if (validator.accept(context, bean) && !validator.validate(context, bean)) {
                interpolateMessage(result, context);
                if (failFast) {
                    return;
                }
            }
        }
    }

    /**
     * 执行字段级别校验
     *
     * @param bean
     * @param failFast
     * @param validatedValues
     * @param result
     * @param classMetadata
     * @throws IllegalAccessException
     * @see void
     */
    private static void executeFieldValidation(Object bean, boolean failFast,
            List<Object> validatedValues, ValidationResult result, ClassMetadata classMetadata)
            throws IllegalAccessException {

        // 字段级别校验
        List<FieldMetadata> fieldMetadatas = classMetadata.getFieldMetadatas();
        // Each field gets its own context, and binding values gathered for one annotation remain
        // in it for the field's later annotations.
        for (FieldMetadata fieldMetadata : fieldMetadatas) {
            boolean fieldFaild = false;
            ValidationContext context = new ValidationContext();
            context.setCls(classMetadata.getCls());
            context.setField(fieldMetadata.getField());
            context.setResult(result);
            // Field.get throws IllegalAccessException for an inaccessible field; validateBean
            // catches it and wraps it.
            Object value = fieldMetadata.getField().get(bean);
            List<AnnotationMetadata> annotations = fieldMetadata.getAnnotations();
            if (annotations != null && !annotations.isEmpty()) {
                for (AnnotationMetadata annotationMetadata : annotations) {
                    // getBindingFields must return a list, possibly empty, because it is looped
                    // over without a null check.
                    List<FieldMetadata> bindingFields = annotationMetadata.getBindingFields();
                    // 设置绑定的属性的值
                    for (FieldMetadata bindingField : bindingFields) {
                        Object injectVal = bindingField.getField().get(bean);
                        // Values are keyed by field name, so a later binding with the same name
                        // overwrites an earlier one.
                        context.getBindingValues().put(bindingField.getField().getName(), injectVal);
                    }
                    Class<? extends Validator> validatorClass = annotationMetadata.getValidatorClass();
                    Validator validator = getValidator(validatorClass);
                    // The first failing annotation ends the checks of this field's annotations,
                    // whether or not failFast is set.
                    fieldFaild = validator.accept(context, value)
                            && !validator.validate(context, value);
                    if (fieldFaild) {
                        interpolateMessage(result, context);
                        break;
                    }
                }
            }

            // The referenced object is validated even when an annotation on this field has already
            // failed.
            ClassMetadata reference = fieldMetadata.getReference();
            // 有引用类且值不是空集合或空数组时，执行引用类验证
            if (reference != null) {
                // An empty collection or array is not checked against the referenced class; the
                // failFast check below still runs.
                if (!ObjectUtils.isEmptyCollectionOrArray(value)
                        && !validateObj(reference, failFast, validatedValues, value, result)) {
                    // This rewrites the newest error, which the nested validation added, using
                    // this field's context.
                    interpolateMessage(result, context);
                    fieldFaild = true;
                }
            }

            // failFast stops only the remaining fields of this object; the caller checks failFast
            // again at its own level.
            if (fieldFaild && failFast) {
                break;
            }
        }
    }

    /**
     * 验证属性值 验证实体或数组中每个元素
     *
     * @param classMetadata
     * @param failFast
     * @param validatedValues
     * @param value
     * @param result
     * @return
     * @see boolean
     */
    private static boolean validateObj(ClassMetadata classMetadata, boolean failFast,
            List<Object> validatedValues, Object value, ValidationResult result) {
        if (value == null) {
            // A null reference or element counts as valid.
            return true;
        } else {
            Iterator iterator = ObjectUtils.toIter(value);
            boolean valid = true;
            if (iterator == null) {
                // No groups are passed on, so nested objects get no class-level validation and use
                // the metadata that loadByGroups returns for no groups.
                return validateBean(value, failFast, validatedValues, result);
            } else {
                // Every element is checked unless failFast stops at the first invalid one.
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    // The recursion handles nested containers too. For example, a list of lists
                    // reaches validateBean once for each inner element.
                    if (!validateObj(classMetadata, failFast, validatedValues, object, result)) {
                        valid = false;
                        if (failFast) {
                            return false;
                        }
                    }
                }
            }
            return valid;
        }
    }

    /**
     * 获取校验器实例
     *
     * @param validatorClass
     * @return
     * @see Validator
     */
    private static Validator getValidator(Class<? extends Validator> validatorClass) {
        // One instance per validator class serves every call and thread, so any state a validator
        // keeps is shared.
        Validator validator = CLASS_VALIDATOR_MAP.get(validatorClass);
        if (validator != null) {
            return validator;
        }
        try {
            // newInstance needs an accessible no-argument constructor; any failure becomes a
            // ValidationException naming the class.
            validator = validatorClass.newInstance();
        } catch (Exception e) {
            throw new ValidationException("构造校验器失败，校验器为" + validatorClass.getName());
        }
        // Two threads may both build an instance; each returns its own, while the map keeps the
        // first one stored.
        CLASS_VALIDATOR_MAP.putIfAbsent(validatorClass, validator);
        return validator;
    }

    /**
     * 输出错误信息
     *
     * @param result
     * @param context
     * @see void
     */
    private static void interpolateMessage(ValidationResult result, ValidationContext context) {
        // The errors list must not be empty, or get(last) fails with index -1.
        int last = result.getErrors().size() - 1;
        String errorMsg = result.getErrors().get(last).getErrorMsg();
        // The interpolator fills the message using the context, which holds the class, field and
        // binding values.
        errorMsg = MessageInterpolatorFactory.getInterpolator().interpolate(errorMsg, context);
        result.getErrors().get(last).setErrorMsg(errorMsg);
    }
}
