// Stand-in for Realm Java (io.realm, realm-android-library): RealmList, the to-many field type of
// the models. Here an ordinary list; in a managed row it holds the linked rows themselves.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
        super();
    }
}
