/*
 * Describes one field to validate: the reflected field, its validation order, its validation
 * annotations and, for a nested object, the metadata of the referenced class.
 */
package com.ralvalor.framework.validation.metadata;

import java.lang.reflect.Field;
import java.util.List;

/**
 * 字段元数据
 */
public class FieldMetadata {

    private Field field;

    /**
     * 字段校验顺序，来自@FieldType，默认1
     */
    private int order = 1;

    /**
     * 字段上的校验注解，按注解的order排列
     */
    private List<AnnotationMetadata> annotations;

    /**
     * @Good 引用的类元数据
     */
    private ClassMetadata reference;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * May be null; loadByGroups treats null as no annotations but still keeps the field, with an
     * empty list, when a group names it.
     */
    public List<AnnotationMetadata> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<AnnotationMetadata> annotations) {
        this.annotations = annotations;
    }

    /**
     * Copied as is into group-filtered copies, so nested validation keeps its reference.
     */
    public ClassMetadata getReference() {
        return reference;
    }

    public void setReference(ClassMetadata reference) {
        this.reference = reference;
    }
}
