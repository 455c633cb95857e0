/*
 * Builds a ClassMetadata for an object by reflection. It reads a class-level Group or Group.List
 * into group maps, scans every field for validator annotations, and keeps the fields that have
 * validators or a nested reference, ordered by their order value. Fields marked Good are followed
 * into their current value and scanned recursively. A list of the enclosing metadata still being
 * built lets a value of exactly the same class reuse that metadata instead of being scanned again.
 * Once all fields are scanned, InjectBinding names are matched to Binding names on the same class,
 * and configuration errors are raised as ValidationException.
 */
package com.ralvalor.framework.validation.utils;

import com.ralvalor.framework.validation.annotation.Binding;
import com.ralvalor.framework.validation.annotation.FieldType;
import com.ralvalor.framework.validation.annotation.Good;
import com.ralvalor.framework.validation.annotation.Group;
import com.ralvalor.framework.validation.annotation.InjectBinding;
import com.ralvalor.framework.validation.annotation.ValidatorBy;
import com.ralvalor.framework.validation.annotation.ValidatorConstraint;
import com.ralvalor.framework.validation.metadata.AnnotationMetadata;
import com.ralvalor.framework.validation.metadata.ClassMetadata;
import com.ralvalor.framework.validation.metadata.FieldMetadata;
import com.ralvalor.framework.validation.metadata.GroupMetadata;
import com.ralvalor.framework.validation.validator.ValidationException;
import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldUtils {
	
	
	/**
	 * 扫描对象的所有Field，过滤其注解，生成类元数据
	 */
	public static ClassMetadata filterFields(Object obj){
		// Each top-level call starts with a fresh parents list, so nothing is shared between
		// separate scans.
		return filterFields(obj, new ArrayList<ClassMetadata>());
	}

	/**
	 * parents holds the metadata of the enclosing classes still being built, so that a reference
	 * back to one of them reuses its metadata instead of scanning it again.
	 */
	private static ClassMetadata filterFields(Object obj, List<ClassMetadata> parents){
		Object realObj = ObjectUtils.getElement(obj);
		// Identity comparison: the metadata is built for the object the element lookup returns
		// whenever it is not obj itself.
		if(realObj != obj){
			return filterFields(realObj, parents);
		}
		ClassMetadata cm = new ClassMetadata();
		Class<?> cls = obj.getClass();
		cm.setCls(cls);
		// The metadata is registered before its fields are scanned, so a nested value of this same
		// class found below resolves to this cm while it is still incomplete.
		parents.add(cm);
		// Both annotations on one class are rejected before either is read.
		if(hasGroupListAndGroup(cls)){
			throw new ValidationException("Group.List和Group不可以同时存在");
		}
		/**
		 * 处理Group.List
		 */
		GroupWarpper groupWarpper = filterGroupList(cls);
		// Group.List takes precedence, and a single Group is only read when no list is present.
		if(groupWarpper != null){
			cm.setGroupMetadataMap(groupWarpper.groupMetadataMap);
			cm.setGroupClassValidatorMap(groupWarpper.groupClassValidatorMap);
		}else{
			//处理Group
			groupWarpper = filterGroup(cls);
			if(groupWarpper != null){
				cm.setGroupMetadataMap(groupWarpper.groupMetadataMap);
				cm.setGroupClassValidatorMap(groupWarpper.groupClassValidatorMap);
			}
		}
		try {
			List<FieldMetadataWarpper> bindingFields = new ArrayList<FieldMetadataWarpper>();
			List<Field> fields = ReflectionUtils.getAllFieldsOfClass(cls);
			// Fields are collected with their order value and read back in that order at
			// getList().
			SortList fieldMetadataSortList = new SortList(fields.size());
			for (Field field : fields) {
				// Needed so field.get below can read private fields.
				field.setAccessible(true);
				FieldMetadata metadata = null;
				FieldMetadataWarpper warpper = filterAnnotation(field);
				if(warpper == null){
					metadata = new FieldMetadata();
					metadata.setField(field);
				}
				// A warpper exists when the field has validator annotations or an InjectBinding,
				// and its metadata is reused so binding resolution later points at the same object
				// that is kept in the list.
				if(warpper != null){
					if(warpper.metadata == null){
						metadata = new FieldMetadata();
						metadata.setField(field);
						warpper.metadata = metadata;
					}else{
						metadata = warpper.metadata;
					}
					if(warpper.bindingNames != null && warpper.bindingNames.length > 0){
						bindingFields.add(warpper);
					}
				}
				// The nested metadata comes from the current value, so a null value, an empty
				// collection or an empty array gives no reference; the field's own validator
				// annotations still count.
				if(field.isAnnotationPresent(Good.class)){
					Object value = field.get(obj);
					if(value != null) {
						if(ObjectUtils.isEmptyCollectionOrArray(value)){
							System.out.println("AAA"+value);
						}else{
							Object element = ObjectUtils.getElement(value);
							//检查自身及外层类的引用，避免递归解析
							ClassMetadata reference = null;
							// The search stops at the first match in the chain of enclosing
							// classes.
							for (int i = 0; i < parents.size() && reference == null; i++) {
								reference = findSelfReference(parents.get(i), element.getClass());
							}
							if(reference == null){
								// The recursive call shares parents, so the nested scan sees this
								// class and every class above it.
								reference = filterFields(element, parents);
							}
							metadata.setReference(reference);
						}
					}
				}
				// A field that only carries InjectBinding has an empty annotation list and no
				// reference, so it is not kept here, but its metadata is still injected into the
				// binding target below.
				if((metadata.getAnnotations() != null && !metadata.getAnnotations().isEmpty()) || metadata.getReference() != null){
					fieldMetadataSortList.insert(metadata, metadata.getOrder());
				}
			}
			List<FieldMetadata> fieldMetadatas = fieldMetadataSortList.getList();
			// Bindings are resolved only after every field is scanned, so a target field declared
			// after the injecting field is still found.
			if(!bindingFields.isEmpty()){
				injectBinding(bindingFields,fieldMetadatas);
			}
			cm.setFieldMetadatas(fieldMetadatas);
			// The class leaves the chain once it is complete, so a later sibling field of the same
			// class gets its own scan rather than reusing this one.
			parents.remove(cm);
		} catch (Exception e) {
			// Any failure, including a ValidationException from the binding checks, is rewrapped
			// with the class in the message and the original as its cause.
			throw new ValidationException("获取类["+cls+"]元数据时出错",e);
		}
		return cm;

	}

	/**
	 * Matches by exact class identity, so a subclass or superclass value does not reuse cm.
	 */
	private static ClassMetadata findSelfReference(ClassMetadata cm, Class<?> cls) {
		if(cm.getCls() == cls){
			return cm;
		}
		List<FieldMetadata> fieldMetadatas = cm.getFieldMetadatas();
		if(fieldMetadatas != null && !fieldMetadatas.isEmpty()){
			for (FieldMetadata fieldMetadata : fieldMetadatas) {
				if(fieldMetadata.getReference() != null){
					ClassMetadata selfReference = findSelfReference(cm, cls);
					if(selfReference != null){
						return selfReference;
					}
				}
			}
		}
		return null;
	}

	/**
	 * For each injecting field and each of its names, every kept field is searched for an
	 * annotation whose bindingName matches. For example, confirm with InjectBinding(bindingName =
	 * "pwd") and password with Binding(name = "pwd") adds confirm's metadata to the bindingFields
	 * of password's Binding annotation.
	 */
	private static void injectBinding(List<FieldMetadataWarpper> bindingFields,List<FieldMetadata> fieldMetadatas) {
		for (FieldMetadataWarpper warpper : bindingFields) {
			String fieldName = warpper.metadata.getField().getName();
			for (String bindingName : warpper.bindingNames) {
				// An empty array is rejected earlier in filterAnnotation; this catches an empty
				// string inside the array.
				if(bindingName.length() == 0){
					throw new ValidationException("字段["+fieldName+"]指定的绑定名不可为空");
				}
				boolean find = false;
				for (FieldMetadata metadata : fieldMetadatas) {
					List<AnnotationMetadata> annotations = metadata.getAnnotations();
					if(annotations != null && !annotations.isEmpty()){
						for (AnnotationMetadata annotationMetadata : annotations) {
							if(bindingName.equals(annotationMetadata.getBindingName())){
								if(warpper.metadata == metadata){
									throw new ValidationException("字段["+fieldName+"]指定的绑定名["+bindingName+"]不能自我注入");
								}
								find = true;
								annotationMetadata.getBindingFields().add(warpper.metadata);
								// The break only leaves this field's annotations, so if several
								// fields use the same binding name, each of them receives the
								// injecting field.
								break;
							}
						}
					}
				}
				// The target must be among the kept fields; a Binding on a field that was not kept
				// cannot be found.
				if(!find){
					throw new ValidationException("字段["+fieldName+"]指定的绑定名["+bindingName+"]不存在");
				}
			}
		}
	}
	
	private static boolean hasGroupListAndGroup(Class<?> clz) {
		 Group.List list = clz.getAnnotation(Group.List.class);
		 Group group = clz.getAnnotation(Group.class);
		 if(list != null && group != null){
			 return true;
		 }else{
			 return false;
		 }
	}

	/**
	 * When built from a single Group, one of the two maps stays null, because filterGroup only
	 * fills the map that its group uses.
	 */
	private static class GroupWarpper{
		Map<String, GroupMetadata> groupMetadataMap;
		Map<String, Class<? extends Validator>> groupClassValidatorMap;
	}

	/**
	 * Both maps are always created here, possibly empty. A group name may appear only once across
	 * the list, whether the group holds validators or fields.
	 */
	private static GroupWarpper filterGroupList(Class<?> clz){
		GroupWarpper warpper = null;
		Group.List list = clz.getAnnotation(Group.List.class);
		if(list != null){
			Group[] groups = list.value();
			Map<String, GroupMetadata> groupMetadataMap = new HashMap<String, GroupMetadata>(groups.length);
			Map<String, Class<? extends Validator>> groupClassValidator = new HashMap<String, Class<? extends Validator>>(groups.length);
			if(groups != null && groups.length > 0){
				for (Group group : groups) {
					if(groupMetadataMap.containsKey(group.name()) || groupClassValidator.containsKey(group.name())){
						throw new ValidationException("分组["+group.name()+"]重复");
					}
					checkGroup(group);
					// checkGroup guarantees exactly one of these two branches runs for each group.
					if(group.validators().length != 0){
						groupClassValidator.put(group.name(), group.validators()[0]);
					}
					if(group.fields().length != 0){
						GroupMetadata groupMetadata = convertGroupToGroupMetadata(group);
						groupMetadataMap.put(group.name(), groupMetadata);
					}
				}
			}
			warpper = new GroupWarpper();
			warpper.groupMetadataMap = groupMetadataMap;
			warpper.groupClassValidatorMap = groupClassValidator;
		}
		return warpper;
	}
	
	/**
	 * Returns null when the class has no Group.
	 */
	private static GroupWarpper filterGroup(Class<?> clz){
		GroupWarpper warpper = null;
		Group group = clz.getAnnotation(Group.class);
		if(group != null){
			warpper = new GroupWarpper();
			checkGroup(group);
			if(group.validators().length != 0){
				Map<String, Class<? extends Validator>> groupClassValidator = new HashMap<String, Class<? extends Validator>>(1);
				groupClassValidator.put(group.name(), group.validators()[0]);
				warpper.groupClassValidatorMap = groupClassValidator;
			}
			if(group.fields().length != 0){
				Map<String, GroupMetadata> groupMetadataMap = new HashMap<String, GroupMetadata>(1);
				GroupMetadata groupMetadata = convertGroupToGroupMetadata(group);
				groupMetadataMap.put(group.name(), groupMetadata);
				warpper.groupMetadataMap = groupMetadataMap;
			}
		}
		return warpper;
	}

	/**
	 * 校验分组中的数据
	 */
	private static void checkGroup(Group group) {
		// A group must have either exactly one validator or at least one field. For example,
		// validators = {A.class} with no fields passes, while both arrays empty or two validators
		// throw.
		Class<? extends Validator>[] validators = group.validators();
		com.ralvalor.framework.validation.annotation.Field[] fields = group.fields();
		if(validators.length == 0 && fields.length == 0){
			throw new ValidationException("分组中的validators和fields不可同时为空");
		}
		if(validators.length != 0 && fields.length != 0){
			throw new ValidationException("分组中的validators和fields不可同时有值");
		}
		if(validators.length > 1){
			throw new ValidationException("分组中的validators只可有一个");
		}
	}
	
	/**
	 * 将@Group信息转换为GroupMetadata
	 */
	private static GroupMetadata convertGroupToGroupMetadata(Group group){
		String name = group.name();
		GroupMetadata groupMetadata = new GroupMetadata();
		groupMetadata.setName(name);
		com.ralvalor.framework.validation.annotation.Field[] fields = group.fields();
		List<String> fieldList = new ArrayList<String>(fields.length);
		Map<String, Class<? extends Annotation>[]> fieldAnnotationsMap = new HashMap<String, Class<? extends Annotation>[]>(fields.length);
		Map<String, Class<? extends Validator>[]> fieldValidatorsMap = new HashMap<String, Class<? extends Validator>[]>(fields.length);
		Map<String, String[]> fieldGroupsMap = new HashMap<String, String[]>(fields.length);
		for (com.ralvalor.framework.validation.annotation.Field field : fields) {
			String fieldName = field.name();
			// A name of only spaces counts as empty; names must also be unique within the group.
			if(fieldName.trim().length() == 0){
				throw new ValidationException("分组中的field名称不可为空");
			}
			if(fieldList.contains(fieldName)){
				throw new ValidationException("分组中的field名称不可重复");
			}
			fieldList.add(fieldName);
			// Per field, annotations and validators are mutually exclusive, but both may be empty.
			// The three maps are keyed by field name and store the arrays as given.
			if(field.annotations().length != 0 && field.validators().length != 0){
				throw new ValidationException("分组中的annotations和validators不可以同时存在");
			}
			fieldAnnotationsMap.put(fieldName, field.annotations());
			fieldValidatorsMap.put(fieldName, field.validators());
			fieldGroupsMap.put(fieldName, field.groups());
		}
		groupMetadata.setFields(fieldList);
		groupMetadata.setFieldAnnotationsMap(fieldAnnotationsMap);
		groupMetadata.setFieldValidatorsMap(fieldValidatorsMap);
		groupMetadata.setFieldGroupsMap(fieldGroupsMap);
		return groupMetadata;
	}
	
	/**
	 * Pairs a field's metadata with the names from its InjectBinding, which stays null when the
	 * field has none.
	 */
	private static class FieldMetadataWarpper{
		FieldMetadata metadata;
		String[] bindingNames;
	}
	
	/**
	 * 扫描field上的注解，生成字段元数据；无校验注解且无注入绑定时返回null
	 */
	private static FieldMetadataWarpper filterAnnotation(Field field){
		String filedName = field.getName();
		Annotation[] annotations = field.getAnnotations(); //获得field上的注解
		SortList list = new SortList(annotations.length);
		String[] bindingNames = null;
		for (Annotation annotation : annotations) {
			// Good only marks the field for nested scanning and never becomes a validator entry.
			if(annotation instanceof Good){
				continue;
			}
			Class<? extends Validator> value = null;
			String bindingName = null;
			if(annotation instanceof ValidatorBy){
				value = ((ValidatorBy)annotation).value();
			}else if(annotation instanceof Binding){
				Binding binding = (Binding)annotation;
				value = binding.value();
				bindingName = binding.name();
				if(bindingName.length() == 0){
					throw new ValidationException("字段["+filedName+"]的绑定名称不可为空");
				}
			}else if(annotation instanceof InjectBinding){
				// Injection names are recorded but produce no annotation entry, so they take no
				// order.
				bindingNames = ((InjectBinding)annotation).bindingName();
				if(bindingNames.length == 0){
					throw new ValidationException("字段["+filedName+"]指定的绑定名不可为空");
				}
				continue;
			}else{
				// Any other annotation counts only if its type is meta-annotated with
				// ValidatorConstraint, which supplies the validator class.
				ValidatorConstraint constraint = annotation.annotationType().getAnnotation(ValidatorConstraint.class);
				if(constraint == null){ //自己定义的注解，如果没有指定此注解，那么忽略此注解
					continue;
				}
				value = constraint.value();
			}
			int order = 1;
			try {
				// getMethod throws when the annotation type declares no order(), and that is
				// wrapped below. So every counted annotation type must declare order().
				Method method = annotation.annotationType().getMethod("order");
				if(method != null){
					order = (Integer)method.invoke(annotation);
				}
			} catch (Exception e) {
				throw new ValidationException("注解["+annotation+"]获取order失败",e);
			}
			// Only values below 1 are rejected, so 1 itself is accepted, and it is the default.
			if(order < 1){
				throw new ValidationException("注解["+annotation+"]指定的order必须大于1");
			}
			AnnotationMetadata annotationMetadata = new AnnotationMetadata();
			annotationMetadata.setAnnotation(annotation);
			annotationMetadata.setValidatorClass(value);
			annotationMetadata.setBindingName(bindingName);
			list.insert(annotationMetadata, order);
		}
		// A field with only InjectBinding still returns a warpper, with an empty annotation list.
		// The field's own order comes from FieldType and defaults to 1.
		if(!list.isEmpty() || bindingNames != null){
			FieldType fieldType = field.getAnnotation(FieldType.class);
			int filedOrder = 1;
			if(fieldType != null){
				filedOrder = fieldType.order();
				if(filedOrder < 1){
					throw new ValidationException("字段["+filedName+"]指定的order必须大于1");
				}
			}
			FieldMetadata fa = new FieldMetadata();
			fa.setField(field);
			fa.setOrder(filedOrder);
			fa.setAnnotations(list.getList());
			FieldMetadataWarpper warpper = new FieldMetadataWarpper();
			warpper.metadata = fa;
			warpper.bindingNames = bindingNames;
			return warpper;
		}else{
			return null;
		}
	}
	
	/**
	 * 将字段类的元数据的格式化成字符串，用于打印调试
	 */
	public static String format(ClassMetadata cm){
		StringBuilder out = new StringBuilder();
		out.append("Class: "+cm.getCls().getSimpleName());
		out.append("\n\n");
		List<FieldMetadata> fieldMetadatas = cm.getFieldMetadatas();
		if(fieldMetadatas != null){
			
			for(Iterator<FieldMetadata> fmIterator = fieldMetadatas.iterator(); fmIterator.hasNext(); ){
				FieldMetadata fieldMetadata = fmIterator.next();
				out.append("Field: "+fieldMetadata.getField().getName());
				out.append("\n");
				List<AnnotationMetadata> annotations = fieldMetadata.getAnnotations();
				if(annotations != null){
					for(Iterator<AnnotationMetadata> amIterator = annotations.iterator(); amIterator.hasNext(); ){
						AnnotationMetadata am = amIterator.next();
						out.append("Annotation: "+am.getAnnotation().annotationType()+"\tValidator: "+ am.getValidatorClass());
						out.append("\n");
					}
				}
				ClassMetadata reference = fieldMetadata.getReference();
				if(reference != null){
					out.append("Reference: "+format(reference));
				}
				out.append("\n");
			}
		}
		return out.toString();
	}
	
	/**
	 * 将字段类的元数据的格式化成字符串后，并输出
	 */
	public static void print(ClassMetadata cm){
		// Writes the formatted text to standard output.
		System.out.println(format(cm));
	}
	
}
