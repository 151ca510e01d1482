/*
 * Serializes a user's room list to JSON with Gson and stores it as one string at that user's
 * "info" node under the Firebase database root.
 */
package com.proj.eden;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.proj.eden.model.db.Room;

import io.realm.Realm;

import java.util.List;

public class FirebaseController {
    private DatabaseReference databaseReference;

    public FirebaseController() {
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    public void updateData(String userCode, List<Room> roomList) {
        // Gson skips only fields declared in the Realm class itself; no class is excluded
        // outright.
        Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override // com.google.gson.ExclusionStrategy
            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                return fieldAttributes.getDeclaringClass() == Realm.class;
            }

            @Override // com.google.gson.ExclusionStrategy
            public boolean shouldSkipClass(Class<?> aClass) {
                return false;
            }
        }).create();
        // setValue overwrites userCode/info with the JSON text, which is stored as a string rather
        // than a nested tree.
        this.databaseReference.child(userCode).child("info").setValue(gson.toJson(roomList));
    }
}
