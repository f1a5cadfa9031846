/*
 * Converts java.sql.Time to and from text in the 12-hour pattern "hh:mm:ss a", using the default
 * locale. The anonymous factory in b returns a new j_2 only when typeToken.c() is Time.class, and
 * null otherwise.
 */
package w3;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import t3.o_2;
import t3.q_2;
import t3.r_2;

public final class j_2 extends q_2 {
    public static final r_2 b = new r_2() {
        @Override
        public q_2 a(t3.f_2 gson, z3.a_2 typeToken) {
            if (typeToken.c() == Time.class) {
                return new j_2();
            }
            return null;
        }
    };
    /**
     * SimpleDateFormat keeps mutable state, so the parse and format methods are synchronized on
     * this instance.
     */
    private final DateFormat a = new SimpleDateFormat("hh:mm:ss a");

    @Override
    public void d(a4.c_2 writer, Object value) throws IOException {
        f(writer, (Time) value);
    }

    @Override
    public synchronized Time b(a4.a_2 reader) throws IOException {
        if (reader.x() == a4.b_2.NULL) {
            reader.t();
            return null;
        }
        try {
            return new Time(this.a.parse(reader.v()).getTime());
        } catch (ParseException e) {
            throw new o_2(e);
        }
    }

    public synchronized void f(a4.c_2 writer, Time time) throws IOException {
        writer.v(time == null ? null : this.a.format(time));
    }
}
