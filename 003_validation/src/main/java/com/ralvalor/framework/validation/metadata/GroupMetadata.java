/*
 * Holds one field group read from @Group.fields: the field names it covers and, per field, the
 * annotation types or validator classes chosen for it. ClassMetadataHelper checks fields for
 * membership and uses the two per-field arrays to decide which annotations of a member field
 * apply.
 */
package com.ralvalor.framework.validation.metadata;

import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;

/**
 * 字段分组元数据，来自@Group.fields
 */
public class GroupMetadata {

    private String name;

    /**
     * 分组中的字段名
     */
    private List<String> fields;

    /**
     * <字段名,选用的注解类型>
     */
    private Map<String, Class<? extends Annotation>[]> fieldAnnotationsMap;

    /**
     * <字段名,选用的校验器类>
     */
    private Map<String, Class<? extends Validator>[]> fieldValidatorsMap;

    /**
     * <字段名,字段的分组>
     */
    private Map<String, String[]> fieldGroupsMap;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Membership is tested by exact field name with contains.
     */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /**
     * Every field listed in fields needs an entry here, since isSelected reads the array's length;
     * an empty array means no selection by type.
     */
    public Map<String, Class<? extends Annotation>[]> getFieldAnnotationsMap() {
        return fieldAnnotationsMap;
    }

    public void setFieldAnnotationsMap(Map<String, Class<? extends Annotation>[]> fieldAnnotationsMap) {
        this.fieldAnnotationsMap = fieldAnnotationsMap;
    }

    /**
     * Consulted only when the field's annotation-type array is empty; if this array is empty too,
     * every annotation is selected.
     */
    public Map<String, Class<? extends Validator>[]> getFieldValidatorsMap() {
        return fieldValidatorsMap;
    }

    public void setFieldValidatorsMap(Map<String, Class<? extends Validator>[]> fieldValidatorsMap) {
        this.fieldValidatorsMap = fieldValidatorsMap;
    }

    public void setFieldGroupsMap(Map<String, String[]> fieldGroupsMap) {
        this.fieldGroupsMap = fieldGroupsMap;
    }
}
