// Stand-in for Realm Java (io.realm, realm-android-library): RealmQuery, conditions on the fields
// of one model class (the Kotlin property names), all of which must hold. Fields are read by
// reflection from the rows of the in-memory store.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmStore.Model model;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("A non-null class must be provided");
        }
        this.realm = realm;
        this.clazz = clazz;
        this.model = RealmStore.model(clazz);
    }

    /** Exact, case-sensitive match of a String field. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        realm.checkIfValid();
        final RealmStore.Prop p = stringField(fieldName);
        conditions.add(row -> Objects.equals(p.get(row), value));
        return this;
    }

    /** Match of an integer field (int, long, short or byte). */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        realm.checkIfValid();
        final RealmStore.Prop p = model.prop(fieldName);
        if (!p.isInteger()) {
            throw typeMismatch(fieldName, p, "an integer");
        }
        conditions.add(row -> {
            Object v = p.get(row);
            if (v == null || value == null) {
                return v == null && value == null;
            }
            return ((Number) v).longValue() == value.longValue();
        });
        return this;
    }

    /** Case-sensitive substring match of a String field. */
    public RealmQuery<E> contains(String fieldName, String value) {
        realm.checkIfValid();
        final RealmStore.Prop p = stringField(fieldName);
        conditions.add(row -> {
            Object v = p.get(row);
            return v != null && value != null && ((String) v).contains(value);
        });
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(realm, matches(Integer.MAX_VALUE));
    }

    /** The first match, or null. */
    public E findFirst() {
        realm.checkIfValid();
        List<E> found = matches(1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The largest value of a numeric field over the matches (a Long for integer fields, a Double
     * for floating ones), or null when nothing matches.
     */
    public Number max(String fieldName) {
        realm.checkIfValid();
        RealmStore.Prop p = model.prop(fieldName);
        if (!p.isNumeric()) {
            throw typeMismatch(fieldName, p, "a number");
        }
        Number max = null;
        for (E row : matches(Integer.MAX_VALUE)) {
            Number v = (Number) p.get(row);
            if (v == null) {
                continue;
            }
            if (p.isInteger()) {
                if (max == null || v.longValue() > max.longValue()) {
                    max = v.longValue();
                }
            } else if (max == null || v.doubleValue() > max.doubleValue()) {
                max = v.doubleValue();
            }
        }
        return max;
    }

    private List<E> matches(int limit) {
        List<E> found = new ArrayList<>();
        for (RealmObject row : realm.store.rows(clazz)) {
            boolean ok = true;
            for (Predicate<Object> condition : conditions) {
                if (!condition.test(row)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                found.add(clazz.cast(row));
                if (found.size() >= limit) {
                    break;
                }
            }
        }
        return found;
    }

    private RealmStore.Prop stringField(String fieldName) {
        RealmStore.Prop p = model.prop(fieldName);
        if (p.field.getType() != String.class) {
            throw typeMismatch(fieldName, p, "a String");
        }
        return p;
    }

    private static IllegalArgumentException typeMismatch(String fieldName, RealmStore.Prop p, String expected) {
        return new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                + p.field.getType().getSimpleName() + ", expected " + expected + ".");
    }
}
