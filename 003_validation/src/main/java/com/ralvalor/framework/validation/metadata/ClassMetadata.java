/*
 * Describes how to validate one class: its fields in validation order, its field groups by name,
 * and its class-level validator per group. ClassMetadataHelper reads the groups to derive a
 * filtered copy, and that copy shares both group maps with the original.
 */
package com.ralvalor.framework.validation.metadata;

import com.ralvalor.framework.validation.validator.Validator;

import java.util.List;
import java.util.Map;

/**
 * 类元数据
 */
public class ClassMetadata {

    private Class<?> cls;

    /**
     * 需要校验的字段，按校验顺序排列
     */
    private List<FieldMetadata> fieldMetadatas;

    /**
     * 字段分组 <分组名,分组元数据>
     */
    private Map<String, GroupMetadata> groupMetadataMap;

    /**
     * 类级别校验器 <分组名,校验器类>
     */
    private Map<String, Class<? extends Validator>> groupClassValidatorMap;

    public Class<?> getCls() {
        return cls;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }

    /**
     * Must be set before loadByGroups filters by group, since it iterates this list.
     */
    public List<FieldMetadata> getFieldMetadatas() {
        return fieldMetadatas;
    }

    public void setFieldMetadatas(List<FieldMetadata> fieldMetadatas) {
        this.fieldMetadatas = fieldMetadatas;
    }

    /**
     * A null or empty map makes ClassMetadataHelper.loadByGroups return this instance unchanged.
     */
    public Map<String, GroupMetadata> getGroupMetadataMap() {
        return groupMetadataMap;
    }

    public void setGroupMetadataMap(Map<String, GroupMetadata> groupMetadataMap) {
        this.groupMetadataMap = groupMetadataMap;
    }

    public Map<String, Class<? extends Validator>> getGroupClassValidatorMap() {
        return groupClassValidatorMap;
    }

    public void setGroupClassValidatorMap(Map<String, Class<? extends Validator>> groupClassValidatorMap) {
        this.groupClassValidatorMap = groupClassValidatorMap;
    }
}
