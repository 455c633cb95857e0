/*
 * Derives a group-filtered view of cached class metadata: for each field it gathers the
 * annotations that the requested groups select, then builds fresh FieldMetadata and ClassMetadata
 * objects so the source metadata stays untouched. isSelected makes the per-annotation decision
 * from the group's per-field lists of annotation types or validator classes.
 */
package com.ralvalor.framework.validation.utils;

import com.ralvalor.framework.validation.metadata.AnnotationMetadata;
import com.ralvalor.framework.validation.metadata.ClassMetadata;
import com.ralvalor.framework.validation.metadata.FieldMetadata;
import com.ralvalor.framework.validation.metadata.GroupMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ClassMetadataHelper {

    /**
     * 按分组筛选字段。未指定分组或类没有字段分组时返回原元数据；否则返回新的元数据，缓存中的元数据不变。
     * A field is kept, in its order, when a requested group names it, with the annotations that
     * group selects for it.
     */
    public static ClassMetadata loadByGroups(ClassMetadata classMetadata, String... groups) {
        Map<String, GroupMetadata> groupMetadataMap = classMetadata.getGroupMetadataMap();
        if (groups == null || groups.length == 0 || groupMetadataMap == null || groupMetadataMap.isEmpty()) {
            return classMetadata;
        }
        List<FieldMetadata> fieldMetadatas = new ArrayList<>();
        // The source list is walked in order, so the kept fields keep their validation order.
        for (FieldMetadata fieldMetadata : classMetadata.getFieldMetadatas()) {
            String fieldName = fieldMetadata.getField().getName();
            // Stays null until a requested group names the field; null drops the field, while an
            // empty list keeps it with no annotations.
            List<AnnotationMetadata> annotations = null;
            for (String group : groups) {
                GroupMetadata groupMetadata = groupMetadataMap.get(group);
                // Unknown group names and groups that do not list this field are skipped; if every
                // requested name is unknown, the result has no fields.
                if (groupMetadata == null || !groupMetadata.getFields().contains(fieldName)) {
                    continue;
                }
                annotations = annotations == null ? new ArrayList<AnnotationMetadata>() : annotations;
                if (fieldMetadata.getAnnotations() != null) {
                    for (AnnotationMetadata annotationMetadata : fieldMetadata.getAnnotations()) {
                        // contains relies on equals, which AnnotationMetadata does not override,
                        // so an annotation picked by two groups is added once by identity.
                        // Annotations are appended group by group: with field annotations [A1,
                        // A2], group g1 selecting A2 and g2 selecting A1, requesting g1,g2 gives
                        // [A2, A1].
                        if (!annotations.contains(annotationMetadata) && isSelected(groupMetadata, fieldName, annotationMetadata)) {
                            annotations.add(annotationMetadata);
                        }
                    }
                }
            }
            if (annotations != null) {
                // A new object, so the cached FieldMetadata's annotation list is never replaced.
                FieldMetadata selected = new FieldMetadata();
                selected.setField(fieldMetadata.getField());
                selected.setOrder(fieldMetadata.getOrder());
                selected.setAnnotations(annotations);
                selected.setReference(fieldMetadata.getReference());
                fieldMetadatas.add(selected);
            }
        }
        ClassMetadata result = new ClassMetadata();
        result.setCls(classMetadata.getCls());
        // The group map and the class-validator map are the same instances as in the source, not
        // copies.
        result.setGroupMetadataMap(groupMetadataMap);
        result.setGroupClassValidatorMap(classMetadata.getGroupClassValidatorMap());
        result.setFieldMetadatas(fieldMetadatas);
        return result;
    }

    /**
     * By annotation type when @Field.annotations is set, by validator class when @Field.validators
     * is set, and every annotation when neither is.
     */
    private static boolean isSelected(GroupMetadata groupMetadata, String fieldName, AnnotationMetadata annotationMetadata) {
        Object[] annotationTypes = groupMetadata.getFieldAnnotationsMap().get(fieldName);
        Object[] validators = groupMetadata.getFieldValidatorsMap().get(fieldName);
        // Annotation types take precedence: with annotations {X.class} and validators {V.class},
        // only annotations of type X are kept, whatever their validator.
        if (annotationTypes.length != 0) {
            return Arrays.asList(annotationTypes).contains(annotationMetadata.getAnnotation().annotationType());
        }
        if (validators.length != 0) {
            return Arrays.asList(validators).contains(annotationMetadata.getValidatorClass());
        }
        return true;
    }
}
