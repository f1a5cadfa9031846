package app.json;

import java.math.BigInteger;
import internal.LazyNumber;
import internal.Preconditions;

/**
 * A class representing a Json primitive value. A primitive value
 * is either a String, a Java primitive, or a Java primitive
 * wrapper type.
 */
public final class JsonPrimitive extends Channel2 {

    /**
     * The wrapper entries are the ones that match in isPrimitiveOrString, because getClass() on a
     * boxed value returns the wrapper class, never int.class or another primitive class.
     */
    private static final Class<?>[] PRIMITIVE_TYPES = {
    int.class, long.class, short.class,
    float.class, double.class, byte.class,
    boolean.class, char.class, Integer.class, Long.class,
    Short.class, Float.class, Double.class,
    Byte.class, Boolean.class, Character.class
    };

    /**
     * Holds a Boolean, a Number or a String. setValue turns a Character into a one-character
     * String, so isString() is true for it.
     */
    private Object value;

    /**
     * Create a primitive containing a boolean value.
     *
     * @param bool the value to create the primitive with.
     */
    public JsonPrimitive(Boolean bool) {
        setValue(bool);
    }

    /**
     * Create a primitive containing a {@link Number}.
     *
     * @param number the value to create the primitive with.
     */
    public JsonPrimitive(Number number) {
        setValue(number);
    }

    /**
     * Create a primitive containing a String value.
     *
     * @param string the value to create the primitive with.
     */
    public JsonPrimitive(String string) {
        setValue(string);
    }

    /**
     * BigInteger counts as integral and is compared through longValue(). Float, Double and any
     * other Number type are not integral.
     */
    private static boolean isIntegral(JsonPrimitive primitive) {
        if (primitive.value instanceof Number) {
            Number number = (Number) primitive.value;
            return number instanceof BigInteger
            || number instanceof Long || number instanceof Integer
            || number instanceof Short || number instanceof Byte;
        }
        return false;
    }

    private static boolean isPrimitiveOrString(Object target) {
        if (target instanceof String) {
            return true;
        }

        Class<?> classOfPrimitive = target.getClass();
        for (Class<?> standardPrimitive : PRIMITIVE_TYPES) {
            if (standardPrimitive.isAssignableFrom(classOfPrimitive)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this primitive contains a boolean value.
     *
     * @return true if this primitive contains a boolean, false otherwise.
     */
    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    /**
     * convenience method to get this element as a boolean value.
     *
     * @return get this element as a primitive boolean.
     */
    public boolean booleanValue() {
        if (isBoolean()) {
            return boxedBoolean().booleanValue();
        }
        // Non-boolean values go through Boolean.parseBoolean. Only the text "true", in any letter
        // case, gives true, so a stored number such as 1 gives false.
        return Boolean.parseBoolean(stringValue());
    }

    Boolean boxedBoolean() {
        // Valid only when isBoolean() is true; any other value throws ClassCastException.
        return (Boolean) value;
    }

    /**
     * Check whether this primitive contains a {@link Number}.
     *
     * @return true if this primitive contains a {@link Number}, false otherwise.
     */
    public boolean isNumber() {
        return value instanceof Number;
    }

    /**
     * Convenience method to get this element as a {@link Number}.
     *
     * @return get this element as a {@link Number}.
     */
    public Number numberValue() {
        // A String is wrapped in a LazyNumber rather than parsed here; a Boolean value throws
        // ClassCastException.
        return value instanceof String ? new LazyNumber((String) value) : (Number) value;
    }

    /**
     * Check whether this primitive contains a String value.
     *
     * @return true if this primitive contains a String value, false otherwise.
     */
    public boolean isString() {
        return value instanceof String;
    }

    /**
     * Convenience method to get this element as a String.
     *
     * @return get this element as a String.
     */
    public String stringValue() {
        // Numbers use their own toString(), so Double 1.0 gives "1.0" and Integer 1 gives "1".
        if (isNumber()) {
            Number n = (Number) value;
            return n.toString();
        } else if (isBoolean()) {
            return boxedBoolean().toString();
        } else {
            return (String) value;
        }
    }

    void setValue(Object primitive) {
        if (primitive instanceof Character) {
            char c = (Character) primitive;
            value = String.valueOf(c);
        } else {
            // Any Number subclass is accepted. A null argument throws NullPointerException inside
            // isPrimitiveOrString before the check runs.
            Preconditions.checkArgument(primitive instanceof Number || isPrimitiveOrString(primitive));
            value = primitive;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        JsonPrimitive other = (JsonPrimitive) obj;
        if (value == null) {
            return other.value == null;
        }

        // Integral types compare by long value, so Integer 1 equals Long 1.
        if (isIntegral(this) && isIntegral(other)) {
            return numberValue().longValue() == other.numberValue().longValue();
        }
        // Mixed or floating-point numbers compare as doubles, so Integer 1 equals Double 1.0. NaN
        // is made equal to NaN, which plain == would not do.
        if (value instanceof Number && other.value instanceof Number) {
            double a = numberValue().doubleValue();
            double b = other.numberValue().doubleValue();
            return a == b || (Double.isNaN(a) && Double.isNaN(b));
        }
        return value.equals(other.value);
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }

        // Folds the 64-bit value into 32 bits: 4294967296L (1L << 32) hashes to 1.
        if (isIntegral(this)) {
            long value = numberValue().longValue();
            return (int) (value ^ (value >>> 32));
        }
        if (value instanceof Number) {
            long value = Double.doubleToLongBits(numberValue().doubleValue());
            return (int) (value ^ (value >>> 32));
        }
        return value.hashCode();
    }
}
