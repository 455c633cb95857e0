/*
 * Runs ValidatorUtils.validate end to end on small annotated beans and asserts the exact
 * interpolated messages in order. Cases cover the built-in checks, custom validators, bindings,
 * nested Good fields and lists including a cycle, group selection, rejected declarations and
 * bundle message keys.
 */
package com.ralvalor.framework.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralvalor.framework.validation.annotation.Binding;
import com.ralvalor.framework.validation.annotation.Field;
import com.ralvalor.framework.validation.annotation.FieldType;
import com.ralvalor.framework.validation.annotation.Good;
import com.ralvalor.framework.validation.annotation.Group;
import com.ralvalor.framework.validation.annotation.InjectBinding;
import com.ralvalor.framework.validation.annotation.Length;
import com.ralvalor.framework.validation.annotation.Number;
import com.ralvalor.framework.validation.annotation.Number.NumberType;
import com.ralvalor.framework.validation.annotation.Size;
import com.ralvalor.framework.validation.annotation.ValidatorBy;
import com.ralvalor.framework.validation.annotation.ValidatorConstraint;
import com.ralvalor.framework.validation.validator.ValidationContext;
import com.ralvalor.framework.validation.validator.ValidationError;
import com.ralvalor.framework.validation.validator.ValidationException;
import com.ralvalor.framework.validation.validator.ValidationResult;
import com.ralvalor.framework.validation.validator.Validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ValidatorUtilsTest {

    /**
     * Keeps the result's error order, so list equality also checks the order the checks ran in.
     */
    private static List<String> messages(ValidationResult result) {
        List<String> messages = new ArrayList<>();
        for (ValidationError error : result.getErrors()) {
            messages.add(error.getErrorMsg());
        }
        return messages;
    }

    /**
     * With no group names the tests expect field annotations to run and class-level group
     * validators to stay off.
     */
    private static List<String> messagesOf(Object bean, String... groups) {
        return messages(ValidatorUtils.validate(bean, groups));
    }

    /** Adds "{field} <name>" for the value "bad"; used by the custom and group checks. */
    public static class RejectBad implements Validator<Object> {
        @Override
        public boolean validate(ValidationContext context, Object value) {
            // String.valueOf turns null into "null", so null passes; for a class-level check the
            // value is the bean, which is why Single and Member override toString.
            if (!"bad".equals(String.valueOf(value))) {
                return true;
            }
            context.getResult().getErrors().add(new ValidationError("{field} is bad"));
            return false;
        }

        @Override
        public boolean accept(ValidationContext context, Object value) {
            return true;
        }
    }

    public static class Product {
        @Length(min = 2, max = 5)
        String name;
        /**
         * Order 3 puts code after price at order 2; within code the expectations show Length
         * running before Number's order 2, and only the first failing check reports.
         */
        @FieldType(order = 3)
        @Number(type = NumberType.INT, order = 2, message = "{field} is no number")
        @Length(max = 3, message = "{field} is too long")
        String code;
        @FieldType(order = 2)
        @Size(max = 100, precision = 2)
        Double price;

        Product(String name, String code, Double price) {
            this.name = name;
            this.code = code;
            this.price = price;
        }
    }

    @Test
    public void builtInValidatorsReportOneInterpolatedErrorPerFieldInFieldOrder() {
        // Each field fails: "x" is under min 2, "abcd" exceeds max 3, and 1.234 has three decimals
        // against precision 2.
        Product wrong = new Product("x", "abcd", 1.234);

        assertEquals(Arrays.asList("name的长度必须在2到5之间", "price必须在0到100之间，且最多2位小数", "code is too long"),
                messagesOf(wrong));
        // With true as the second argument the test expects only the first error.
        assertEquals(Collections.singletonList("name的长度必须在2到5之间"), messages(ValidatorUtils.validate(wrong, true)));
        // "12" parses as INT and fits length 3; 99.99 has two decimals and stays under 100.
        assertEquals(Collections.emptyList(), messagesOf(new Product("pen", "12", 99.99)));
        // "1x" passes Length at two characters, so Number runs and reports its custom message.
        assertEquals(Collections.singletonList("code is no number"), messagesOf(new Product("pen", "1x", 1.0)));
    }

    public static class Bounds {
        @Number(type = NumberType.BYTE)
        String small;
        @Number(type = NumberType.LONG, min = 1)
        Long unbounded;
        @Number(type = NumberType.DOUBLE, max = 2, precision = 1)
        String decimal;
        @Size(min = 1, max = 2)
        Integer size;
        @Length(max = 1)
        Object notText;

        Bounds(String small, Long unbounded, String decimal, Integer size) {
            this.small = small;
            this.unbounded = unbounded;
            this.decimal = decimal;
            this.size = size;
            // This Integer under Length is never reported, as LengthValidator accepts only
            // CharSequence.
            this.notText = 123;
        }
    }

    @Test
    public void boundsAreInclusiveAndValuesOfOtherTypesOrNullAreNotChecked() {
        // All values sit on an edge: "127" is the byte maximum, "2.0" equals max 2 with scale 0,
        // size 2 equals its max, and max 0 leaves unbounded without an upper limit.
        assertEquals(Collections.emptyList(), messagesOf(new Bounds("127", 99999999L, "2.0", 2)));
        assertEquals(Collections.emptyList(), messagesOf(new Bounds(null, null, "0.5", 1)));
        // Four failures: "128" overflows byte, 0 is under min 1, "1.25" has two decimals, and 3
        // exceeds max 2; decimal comes third by field order.
        List<String> messages = messagesOf(new Bounds("128", 0L, "1.25", 3));
        assertEquals(4, messages.size());
        assertEquals("small必须是BYTE类型的数值，最小值0，最多0位小数", messages.get(0));
        assertEquals("decimal必须是DOUBLE类型的数值，最小值0，最大值2，最多1位小数", messages.get(2));
        // Only decimal fails: 2.1 is over max 2 though one decimal is allowed.
        assertEquals(Collections.singletonList("decimal必须是DOUBLE类型的数值，最小值0，最大值2，最多1位小数"),
                messagesOf(new Bounds("1", 1L, "2.1", 1)));
    }

    /**
     * ValidatorConstraint links this annotation to RejectBad; its order element places the check
     * among a field's other checks, as city shows.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @ValidatorConstraint(RejectBad.class)
    public @interface NotBad {
        int order() default 1;
    }

    public static class PasswordMatches implements Validator<String> {
        @Override
        public boolean validate(ValidationContext context, String value) {
            // Reads the entry stored under "confirm", the name of Account's field that injects the
            // password binding; a missing entry makes equals false.
            if (value.equals(context.getBindingValues().get("confirm"))) {
                return true;
            }
            context.getResult().getErrors().add(new ValidationError("{field} differs from confirm"));
            return false;
        }

        @Override
        public boolean accept(ValidationContext context, Object value) {
            return value instanceof String;
        }
    }

    public static class Account {
        @ValidatorBy(RejectBad.class)
        String nick;
        /**
         * Length at order 1 runs before NotBad at order 2; "bad" passes min 1, so RejectBad
         * reports.
         */
        @NotBad(order = 2)
        @Length(min = 1, order = 1)
        String city;
        /**
         * Runs PasswordMatches under the binding name "password", which confirm's InjectBinding
         * refers to.
         */
        @Binding(name = "password", value = PasswordMatches.class)
        String password;
        @InjectBinding(bindingName = "password")
        String confirm;

        Account(String nick, String city, String password, String confirm) {
            this.nick = nick;
            this.city = city;
            this.password = password;
            this.confirm = confirm;
        }
    }

    @Test
    public void customValidatorsAndBindingsAreApplied() {
        assertEquals(Arrays.asList("nick is bad", "city is bad", "password differs from confirm"),
                messagesOf(new Account("bad", "bad", "secret", "other")));
        assertEquals(Collections.emptyList(), messagesOf(new Account("ann", "rome", "secret", "secret")));
    }

    public static class Item {
        @Length(min = 2)
        String name;

        Item(String name) {
            this.name = name;
        }
    }

    public static class Order {
        @Good
        Item main;
        @Good
        List<Item> items;

        Order(Item main, List<Item> items) {
            this.main = main;
            this.items = items;
        }
    }

    @Test
    public void goodFieldsAndListsOfBeansAreValidatedElementByElement() {
        // "a" in main and "b" in the list each fail min 2; the default max shows as 2147483647,
        // and {field} names the inner field, not main or items.
        assertEquals(Arrays.asList("name的长度必须在2到2147483647之间", "name的长度必须在2到2147483647之间"),
                messagesOf(new Order(new Item("a"), Arrays.asList(new Item("ok"), new Item("b")))));
        assertEquals(Collections.emptyList(), messagesOf(new Order(new Item("ok"), new ArrayList<Item>())));
        // A list passed as the bean itself is checked element by element, so only "x" fails.
        assertEquals(1, messagesOf(Arrays.asList(new Item("x"), new Item("ok"))).size());
    }

    /** Adds "{field} is empty" for an empty list. */
    public static class RejectEmpty implements Validator<List<?>> {
        @Override
        public boolean validate(ValidationContext context, List<?> value) {
            if (!value.isEmpty()) {
                return true;
            }
            context.getResult().getErrors().add(new ValidationError("{field} is empty"));
            return false;
        }

        @Override
        public boolean accept(ValidationContext context, Object value) {
            return value instanceof List;
        }
    }

    public static class Parent {
        @Length(min = 2)
        String name = "p";
        @Good
        Child child;
    }

    public static class Child {
        @Length(min = 2)
        String name = "c";
        @Good
        Parent parent;
    }

    public static class Shelf {
        @Good
        Parent parent;
        @Good
        @ValidatorBy(RejectEmpty.class)
        List<Item> items = new ArrayList<>();
    }

    @Test
    public void referencesBackToAnOuterBeanAndAtEveryDepthAndChecksOnAnEmptyGoodListAreValidated() {
        Shelf shelf = new Shelf();
        shelf.parent = new Parent();
        shelf.parent.child = new Child();
        // Child points back to Parent, closing a cycle; the expectations show each bean in it
        // reported once.
        shelf.parent.child.parent = shelf.parent;

        // Parent "p" and Child "c" each fail min 2, then the empty items list still gets its
        // ValidatorBy check.
        assertEquals(Arrays.asList("name的长度必须在2到2147483647之间", "name的长度必须在2到2147483647之间", "items is empty"),
                messagesOf(shelf));
    }

    /**
     * Group "check" attaches RejectBad to the bean itself; it runs only when that group is
     * requested, and it sees toString "bad".
     */
    @Group(name = "check", validators = RejectBad.class)
    public static class Single {
        String value = "bad";

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Three groups: create runs RejectBad on the whole bean, rename checks only name and only its
     * Length, and recheck runs just RejectBad on name plus age's own Size check, leaving code out.
     */
    @Group.List({
            @Group(name = "create", validators = RejectBad.class),
            @Group(name = "rename", fields = @Field(name = "name", annotations = Length.class)),
            @Group(name = "recheck", fields = {@Field(name = "name", validators = RejectBad.class), @Field(name = "age")})})
    public static class Member {
        // Length comes before ValidatorBy at order 2, so by default "bad" reports only its length
        // error.
        @Length(min = 5)
        @ValidatorBy(value = RejectBad.class, order = 2)
        String name = "bad";
        // 200 exceeds max 150; precision at its default shows as 0 decimals.
        @Size(max = 150)
        Integer age = 200;
        @ValidatorBy(RejectBad.class)
        String code = "bad";

        @Override
        public String toString() {
            return "bad";
        }
    }

    @Test
    public void groupsSelectClassValidatorsFieldsAndAnnotations() {
        assertEquals(Collections.emptyList(), messagesOf(new Single()));
        assertEquals(Collections.singletonList("Single is bad"), messagesOf(new Single(), "check"));

        // Without groups every field reports its first failure, in declaration order.
        assertEquals(Arrays.asList("name的长度必须在5到2147483647之间", "age必须在0到150之间，且最多0位小数", "code is bad"),
                messagesOf(new Member()));
        assertEquals(Collections.singletonList("Member is bad"), messagesOf(new Member(), "create"));
        assertEquals(Collections.singletonList("name的长度必须在5到2147483647之间"), messagesOf(new Member(), "rename"));
        // The validator listed for name replaces its annotations, while age keeps its Size check.
        assertEquals(Arrays.asList("name is bad", "age必须在0到150之间，且最多0位小数"), messagesOf(new Member(), "recheck"));
        // Group filtering leaves the cached metadata whole.
        assertEquals(3, messagesOf(new Member()).size());
    }

    /**
     * Each declaration below is expected to fail: Group with Group.List, a repeated group name, a
     * group naming both validators and fields or neither, an empty or unknown binding name, and an
     * order below 1.
     */
    @Group(name = "a", validators = RejectBad.class)
    @Group.List(@Group(name = "b", validators = RejectBad.class))
    public static class GroupAndList {
    }

    @Group.List({@Group(name = "a", validators = RejectBad.class), @Group(name = "a", validators = RejectBad.class)})
    public static class DuplicateGroup {
    }

    @Group(name = "a", validators = RejectBad.class, fields = @Field(name = "x"))
    public static class BothInGroup {
    }

    @Group(name = "a")
    public static class NeitherInGroup {
    }

    public static class EmptyBindingName {
        @Binding(name = "", value = RejectBad.class)
        String value;
    }

    public static class UnknownBindingName {
        @InjectBinding(bindingName = "missing")
        String value;
    }

    public static class OrderBelowOne {
        @FieldType(order = 0)
        @Length
        String value;
    }

    @Test
    public void invalidBeansAndDeclarationsAreRejected() {
        try {
            ValidatorUtils.validate(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        for (Object bean : new Object[]{new GroupAndList(), new DuplicateGroup(), new BothInGroup(), new NeitherInGroup(),
                new EmptyBindingName(), new UnknownBindingName(), new OrderBelowOne()}) {
            try {
                ValidatorUtils.validate(bean);
                fail(bean.getClass().getSimpleName());
            } catch (ValidationException expected) {
            }
        }
    }

    public static class User {
        /**
         * The message is used as a ValidationMessages key; the test expects its text, with {field}
         * as userName, since "a" is under min 2.
         */
        @Length(min = 2, max = 8, message = "user.name.length")
        String userName = "a";
    }

    @Test
    public void aMessageKeyOfTheValidationMessagesBundleBecomesItsText() {
        assertEquals(Collections.singletonList("userName must hold 2 to 8 characters"), messagesOf(new User()));
    }
}
