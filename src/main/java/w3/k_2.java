/*
 * Wraps a delegate for the declared type c. Reading always goes to the delegate, while writing may
 * switch to the adapter that a.l returns for the value's runtime class, unless that adapter is an
 * h_2.b_2 and the delegate is not.
 */
package w3;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import t3.q_2;

final class k_2 extends q_2 {
    private final q_2 b;
    private final Type c;
    private final t3.f_2 a;

    k_2(t3.f_2 gson, q_2 delegate, Type type) {
        this.a = gson;
        this.b = delegate;
        this.c = type;
    }

    /**
     * A non-null value with a Class or TypeVariable declared type yields value.getClass(). For
     * example, declared Number.class with the value 5 gives Integer.class, while a parameterized
     * type stays as declared.
     */
    private Type e(Type type, Object value) {
        return (value == null || !(type == Object.class || (type instanceof TypeVariable) || (type instanceof Class))) ? type : value.getClass();
    }

    @Override
    public Object b(a4.a_2 reader) throws IOException {
        return this.b.b(reader);
    }

    @Override
    public void d(a4.c_2 writer, Object value) throws IOException {
        q_2 adapter = this.b;
        Type runtimeType = e(this.c, value);
        if (runtimeType != this.c) {
            adapter = this.a.l(z3.a_2.b(runtimeType));
            if ((adapter instanceof h_2.b_2) && !(this.b instanceof h_2.b_2)) {
                adapter = this.b;
            }
        }
        adapter.d(writer, value);
    }
}
