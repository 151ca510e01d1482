// Stand-in for Realm Java (io.realm, realm-android-library): RealmResults, the read-only list a
// query returns. Its rows are the managed objects themselves; membership is fixed when the query
// runs (findAll), while the rows' field values stay live.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return rows.get(location);
    }

    @Override
    public int size() {
        realm.checkIfValid();
        return rows.size();
    }
}
