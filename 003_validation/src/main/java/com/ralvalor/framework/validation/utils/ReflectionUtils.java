/*
 * Walks from the given class up its superclass chain, gathering instance fields so reflective
 * checks see inherited ones too; static fields are left out.
 */
package com.ralvalor.framework.validation.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectionUtils {

    /**
     * 类及其父类的所有非静态字段，先本类后父类，各按声明顺序
     */
    public static List<Field> getAllFieldsOfClass(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        // getSuperclass returns null above Object, which ends the loop.
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
