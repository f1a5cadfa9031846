/*
 * Wraps a reflective Type in canonical form along with its raw Class, and compares tokens by type
 * equality through TypeUtils. Both factories reach the package-private constructor, which rejects
 * null, canonicalizes, then derives the raw type and hash once.
 */
package typetoken;

import java.lang.reflect.Type;

import typeutil.Preconditions;
import typeutil.TypeUtils;

public class TypeToken {
    final Class rawType;
    final Type type;

    final int cachedHash;

    TypeToken(Type type) {
        this.type = TypeUtils.canonicalize(Preconditions.checkNotNull(type));
        this.rawType = TypeUtils.getRawType(this.type);
        // The type field is final, so its hash can be computed once and returned by hashCode.
        this.cachedHash = this.type.hashCode();
    }

    public static TypeToken of(Class type) {
        return new TypeToken(type);
    }

    public static TypeToken of(Type type) {
        return new TypeToken(type);
    }

    public final Class getRawType() {
        return this.rawType;
    }

    public final Type getType() {
        return this.type;
    }

    @Override
    public final boolean equals(Object other) {
        // rawType is ignored; only the canonical types are compared.
        return other instanceof TypeToken && TypeUtils.equal(this.type, ((TypeToken) other).type);
    }

    @Override
    public final int hashCode() {
        return this.cachedHash;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(this.type);
    }
}
