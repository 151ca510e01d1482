/*
 * Wraps one Realm database, opened from a fixed configuration, as a lazily created shared
 * controller for reading and writing rooms, devices, button, curtain and RGB states, scenarios, IR
 * remotes, track, favourite and camera data. Every write runs inside a synchronous
 * executeTransaction on that Realm. Single objects are written with insertOrUpdate, and JSON array
 * strings with createOrUpdateAllFromJson. Most reads return detached copies made with
 * copyFromRealm, so callers must save their changes back; the state getters and a found getRemote
 * result are live managed objects instead. Most lookups by key fall back to a new empty object,
 * and the single-item deletes swallow a missing match.
 */
package com.proj.eden;

import android.util.Log;

import com.proj.eden.model.Rgb;
import com.proj.eden.model.camera.CameraRoom;
import com.proj.eden.model.db.Board;
import com.proj.eden.model.db.ButtonStateModel;
import com.proj.eden.model.db.CurtainButtonStateModel;
import com.proj.eden.model.db.Device;
import com.proj.eden.model.db.RGBStateModel;
import com.proj.eden.model.db.RgbDevice;
import com.proj.eden.model.db.Room;
import com.proj.eden.model.db.Scenario;
import com.proj.eden.model.ir.DeviceIR;
import com.proj.eden.model.ir.FavouritesIR;
import com.proj.eden.model.ir.Remote;
import com.proj.eden.model.ir.RemoteKeys;
import com.proj.eden.model.ir.RoomIR;
import com.proj.eden.model.track.TrackRoom;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class RealmController {
    /**
     * Shared controller that getInstance creates on its first call; the constructor is public, so
     * other instances with their own Realm can still be made.
     */
    private static RealmController instance;
    /**
     * A Realm instance may only be used on the thread that opened it, so this controller belongs
     * to the thread that constructed it.
     */
    private final Realm realm;

    public RealmController() {
        // Opens, or creates, the database file described by getRealmConfiguration.
        realm = Realm.getInstance(getRealmConfiguration());
        // Keeps managed results and objects current after commits. Realm only allows auto refresh
        // on a thread with a Looper, so construction elsewhere fails here.
        realm.setAutoRefresh(true);
    }

    /**
     * Creates the controller on the first call and returns that same object afterwards. The Realm
     * is therefore opened on the thread of that first call.
     */
    public static RealmController getInstance() {
        if (instance == null) {
            instance = new RealmController();
            return instance;
        }
        return instance;
    }

    public RealmConfiguration getRealmConfiguration() {
        // If the stored schema no longer matches the model classes and no migration is given,
        // Realm deletes the file and starts empty instead of failing. Raising schemaVersion has
        // the same effect here, because no migration is supplied.
        return  new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name("keybloc.realm").schemaVersion(1).build();
    }

    public Realm getRealm() {
        return realm;
    }
    /**
     * Removes every object of every model class in one transaction, including the IR, track,
     * favourite and camera data.
     */
    public void clearUserData() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.deleteAll();
            }
        });
    }

    public Boolean checkempty(){
        // True when the database holds no objects of any class.
        final Boolean isEmpty = realm.isEmpty();
        return isEmpty;
    }


    //RETRIEVE ALL ROOM FROM DB
    public List<Room> getAllRooms(){
        // copyFromRealm gives detached objects that stay usable after the Realm changes, but
        // editing them does not touch the database.
        final List<Room> rooms = realm.copyFromRealm(realm.where(Room.class).findAll());
        return rooms;
    }

    //RETRIEVE ALL DEVICE FROM DB
    public List<Device> getAllDevices(){
        final List<Device> devices = realm.copyFromRealm(realm.where(Device.class).findAll());
        return devices;
    }

    //RETRIEVE ALL RGB DEVICE FROM DB
    public List<RgbDevice> getAllRGBDevices(){
        final List<RgbDevice> rgb_devices = realm.copyFromRealm(realm.where(RgbDevice.class).findAll());
        return rgb_devices;
    }

    //RETRIEVE ROOM FROM DB
    public Room getRoom(String id){
        final Room room = realm.copyFromRealm(realm.where(Room.class).equalTo("id",id).findFirst());
        return room;
    }


    public Room getRoombyName(String roomName){
        // findFirst yields null when no room has this name, so the null check below comes before
        // copying.
        final Room found = realm.where(Room.class).equalTo("roomName",roomName).findFirst();
        if(found == null){
            // Callers get an empty unsaved Room rather than null when the name is unknown.
            return new Room();
        }
        final Room room = realm.copyFromRealm(found);
        return room;
    }

    //SAVE  ROOM TO DB
    public void saveRoom(final Room room){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // insertOrUpdate matches on the class's primary key, replacing an existing row or
                // adding a new one. The passed object itself stays unmanaged.
                realm.insertOrUpdate(room);
            }
        });
    }


    //SAVE  ALL ROOMS TO DB
    public void saveAllRoom(final String rooms){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Expects a JSON array string of rooms. Each element is merged by primary key, and
                // bad JSON aborts the whole transaction so nothing is saved.
                realm.createOrUpdateAllFromJson(Room.class,rooms);
            }
        });
    }

    public void saveButtonState(final ButtonStateModel model){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(model);
            }
        });
    }
    public void saveRemoteData(final Remote model){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(model);
            }
        });
    }

    /**
     * Overload for remote keys; the compiler picks it from the argument type.
     */
    public void saveRemoteData(final RemoteKeys model){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(model);
            }
        });

    }
    public void saveCurtainButtonState(final CurtainButtonStateModel model){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(model);
            }
        });
    }

    public void updateButtonState(final ButtonStateModel model, final int state, final int reg){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The fields are set inside the transaction because a managed model, such as the
                // one getButtonStateModel returns, may only be changed during a write. An
                // unmanaged model is then written by insertOrUpdate.
                model.setState(state);
                model.setReg(reg);
                realm.insertOrUpdate(model);
            }
        });
    }

    public void updateCurtainButtonState(final CurtainButtonStateModel model, final int state, final int time){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Same pattern as updateButtonState, with a time in place of the register value.
                model.setState(state);
                model.setTime(time);
                realm.insertOrUpdate(model);
            }
        });
    }

    public void  saveRGBState(final RGBStateModel model){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(model);
            }
        });
    }

    public void updateRGBState(final RGBStateModel model, final Rgb rgb){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // A null id gets a fresh random UUID string, so the stored state never has a null
                // id.
                if(rgb.getId() == null){
                    model.setId(UUID.randomUUID().toString());
                }else{
                    model.setId(rgb.getId());
                }
                // No, T1, T2 and C1 are always copied over, but C2 to C5 are copied only when set.
                // The model therefore keeps its earlier values for any of those left null in rgb.
                model.setNo(rgb.getNo());
                model.setT1(rgb.getT1());
                model.setT2(rgb.getT2());
                model.setC1(rgb.getC1());
                if(rgb.getC2() != null) {
                    model.setC2(rgb.getC2());
                }
                if(rgb.getC3() != null) {
                    model.setC3(rgb.getC3());
                }
                if(rgb.getC4() != null) {
                    model.setC4(rgb.getC4());
                }
                if(rgb.getC5() != null) {
                    model.setC5(rgb.getC5());
                }
                realm.insertOrUpdate(model);
            }
        });
    }

    public RGBStateModel getRGBStateModel(String deviceId){
        // Returns a live managed object, or null if none matches; any change to it must go through
        // a transaction, as updateRGBState does.
        return realm.where(RGBStateModel.class).equalTo("deviceId", deviceId).findFirst();
    }

    public ButtonStateModel getButtonStateModel(String deviceId, int pin){
        // Matches on both device id and pin, so one device can hold a separate state per pin. The
        // result is managed and may be null.
        return realm.where(ButtonStateModel.class).equalTo("deviceId", deviceId).equalTo("pin", pin).findFirst();
    }
    public CurtainButtonStateModel getCurtainButtonStateModel(String deviceId, int pin){
        return realm.where(CurtainButtonStateModel.class).equalTo("deviceId", deviceId).equalTo("pin", pin).findFirst();
    }



    //  GET ALL SCENARIO
    public List<Scenario> getAllScenarios(){
        final List<Scenario> scenarios = realm.copyFromRealm(realm.where(Scenario.class).findAll());
        return scenarios;
    }

    public void saveScenario(final Scenario scenario){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(scenario);
            }
        });
    }

    public void deleteScenario(final String name){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // When no scenario has this name, findFirst returns null and the call throws.
                    // The catch below turns that into a logged no-op, and the transaction still
                    // commits. Only the first match is deleted.
                    realm.where(Scenario.class).equalTo("name", name).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearScenarioData(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes every Scenario row and leaves all other classes alone.
                realm.delete(Scenario.class);
            }
        });
    }

    public Scenario getScenario(final String name){
        final Scenario scenario;
        final Scenario nullscenario;
        // Queried first only to test for a match; the copy below runs the same query again.
        nullscenario = realm.where(Scenario.class).equalTo("name",name).findFirst();
        if(nullscenario != null) {
            scenario = realm.copyFromRealm(realm.where(Scenario.class).equalTo("name", name).findFirst());
            return scenario;
        }
        else{
            // An unknown name gives an empty, unsaved Scenario, never null.
            return new Scenario();
        }
    }

    //RETRIEVE ALL IR DEVICES FROM DB
    public List<DeviceIR> getAllIRDevices(){
        final List<DeviceIR> irdevices = realm.copyFromRealm(realm.where(DeviceIR.class).findAll());
        return irdevices;
    }

    //RETRIEVE ALL IR ROOMS FROM DB
    public List<RoomIR> getAllIRRooms(){
        final List<RoomIR> ir_rooms = realm.copyFromRealm(realm.where(RoomIR.class).findAll());
        return ir_rooms;
    }

    //RETRIEVE IR DEVICE FROM DB by appliance name
    public DeviceIR getdeviceIR(String applianceName){
        final DeviceIR found = realm.where(DeviceIR.class).equalTo("appliance_name",applianceName).findFirst();
        // Throws NullPointerException when no device has this appliance name, so callers must
        // expect the exception rather than null.
        Objects.requireNonNull(found);
        final DeviceIR irdevice = realm.copyFromRealm(found);
        return irdevice;
    }

    //RETRIEVE IR DEVICE FROM DB by code, null if missing
    public DeviceIR getdeviceIRbyId(String code){
        // The same lookup by code, but the catch turns a missing match, or any other failure, into
        // a null return.
        try{
            final DeviceIR found = realm.where(DeviceIR.class).equalTo("code",code).findFirst();
            Objects.requireNonNull(found);
            final DeviceIR irdevice = realm.copyFromRealm(found);
            return irdevice;
        }catch (Exception ex){
            return null;
        }

    }


    //  GET IR ROOM FROM DB
    public RoomIR getRoomIR(String id){
        final RoomIR room;

        // The query runs twice: once to test for a match, then again for the copy. An unknown id
        // returns an empty RoomIR.
        if(realm.where(RoomIR.class).equalTo("id",id).findFirst() != null) {
            final RoomIR found = realm.where(RoomIR.class).equalTo("id", id).findFirst();
            Objects.requireNonNull(found);
            room = realm.copyFromRealm(found);
            return room;
        }
        else{
            return new RoomIR();
        }
    }

    public Remote getRemote(String id){
        // A found Remote is returned managed, not copied, so it follows later commits and can only
        // be changed inside a transaction. A miss returns a new unmanaged Remote.
        final Remote remote = realm.where(Remote.class).equalTo("id",id).findFirst();
        if(remote != null){
            return remote;
        }
        return new Remote();
    }

    public String getRemoteKey(String id,String name){

        // The id must match exactly, while name only has to contain the given text, so with
        // overlapping names the first row found wins.
        RemoteKeys remoteKeys = realm.where(RemoteKeys.class).equalTo("id",id).contains("name",name).findFirst();
        if(remoteKeys != null){
            return remoteKeys.getCode();
        }
        // Fixed fallback string for no match, which callers can compare against.
        return "text";
    }
    public String getRemoteKeyType(String id,String name){
        // Logs both lookup keys at error level on every call.
        Log.e("TAG", "getRemoteKeyType:id- "+id );
        Log.e("TAG", "getRemoteKeyType:key- "+name );
        RemoteKeys remoteKeys = realm.where(RemoteKeys.class).equalTo("id",id).contains("name",name).findFirst();
        if(remoteKeys != null){
            return remoteKeys.getType();
        }
        // Fallback for no match; it differs from the one in getRemoteKey.
        return "text2";
    }

    //SAVE IR ROOM TO DB
    public void saveRoomIR(final RoomIR roomIR){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(roomIR);
            }
        });
    }

    public void saveDeviceIR(final DeviceIR deviceIR){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(deviceIR);
            }
        });
    }

    //SAVE  ALL IR DEVICES TO DB
    public void saveAllIRDevices(final String devices){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Expects a JSON array string of IR devices, merged by primary key in one
                // transaction.
                realm.createOrUpdateAllFromJson(DeviceIR.class,devices);
            }
        });
    }

    //SAVE  ALL IR ROOMS TO DB
    public void saveAllIRrooms(final String irrooms){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.createOrUpdateAllFromJson(RoomIR.class,irrooms);
            }
        });
    }


    public void clearIRUserData(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Clears only RoomIR rows; stored DeviceIR, Remote and RemoteKeys rows stay.
                realm.delete(RoomIR.class);
            }
        });
    }

    public void deleteBoard(final String id){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // Boards are matched on board_id, not id. A missing board makes findFirst
                    // return null, and the catch absorbs the resulting exception.
                    realm.where(Board.class).equalTo("board_id", id).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void deleteirdevice(final String id){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    realm.where(DeviceIR.class).equalTo("id", id).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void deleteirroom(final String roomIRName){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // IR rooms are deleted by name, so only the first room with that name is
                    // removed.
                    realm.where(RoomIR.class).equalTo("roomIRName", roomIRName).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void deleteRoom(final String id){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // A missing id ends in a caught exception and leaves the data unchanged.
                    realm.where(Room.class).equalTo("id", id).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //Track module db functions

    public void clearTrackData(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes every TrackRoom row and keeps all other data.
                realm.delete(TrackRoom.class);
            }
        });
    }
    public void saveAllTrackrooms(final String trackrooms){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Expects a JSON array string of track rooms, merged by primary key.
                realm.createOrUpdateAllFromJson(TrackRoom.class,trackrooms);
            }
        });

    }

    public TrackRoom getTrackRoom(String roomName){
        final TrackRoom room;

        // An unknown name returns an empty TrackRoom; a match returns a detached copy from a
        // second, identical query.
        if(realm.where(TrackRoom.class).equalTo("roomName",roomName).findFirst() != null) {
            room = realm.copyFromRealm(realm.where(TrackRoom.class).equalTo("roomName", roomName).findFirst());
            return room;
        }
        else{
            return new TrackRoom();
        }
    }

    //  GET ALL track ROOMS FROM DB
    public List<TrackRoom> getAllTrackRooms(){
        final List<TrackRoom> rooms = realm.copyFromRealm(realm.where(TrackRoom.class).findAll());
        return rooms;
    }


    //SAVE TRACK ROOM TO DB
    public void saveTrackRoom(final TrackRoom trackRoom){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(trackRoom);
            }
        });
    }
    public FavouritesIR getfavourites(String name){
        final FavouritesIR favouritesIR;

        // Favourites are keyed by name here; a miss gives an empty FavouritesIR, never null.
        if(realm.where(FavouritesIR.class).equalTo("name",name).findFirst() != null) {
            favouritesIR = realm.copyFromRealm(realm.where(FavouritesIR.class).equalTo("name", name).findFirst());
            return favouritesIR;
        }
        else{
            return new FavouritesIR();
        }
    }

    public void savefavourites(final FavouritesIR favouritesIR){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(favouritesIR);
            }
        });
    }

    public void clearFavourites(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes every FavouritesIR row, unlike deleteFavourite, which removes only the
                // first row with a given name.
                realm.delete(FavouritesIR.class);
            }
        });
    }

    public void deleteFavourite(final String name){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    realm.where(FavouritesIR.class).equalTo("name", name).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //Camera module db functions


    public CameraRoom getCameraRoom(String roomCameraName){
        final CameraRoom cameraRoom;

        // Looks up by roomCameraName and falls back to an empty CameraRoom, never null.
        if(realm.where(CameraRoom.class).equalTo("roomCameraName",roomCameraName).findFirst() != null) {
            cameraRoom = realm.copyFromRealm(realm.where(CameraRoom.class).equalTo("roomCameraName", roomCameraName).findFirst());
            return cameraRoom;
        }
        else{
            return new CameraRoom();
        }
    }

    public void saveAllCameraRoom(final String cameraroom){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                String jsonString = cameraroom;
                // Expects a JSON array string; bad JSON aborts the transaction, so no camera rooms
                // from this call are saved.
                realm.createOrUpdateAllFromJson(CameraRoom.class,jsonString);
            }
        });
    }

    public void clearCameraUserData(){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Clears only CameraRoom rows.
                realm.delete(CameraRoom.class);
            }
        });
    }


    public void deleteLocalRemote(final String id){
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // Removes the first Remote with this id. Its RemoteKeys rows are not touched,
                    // and a missing id ends in the caught exception.
                    realm.where(Remote.class).equalTo("id", id).findFirst().deleteFromRealm();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
