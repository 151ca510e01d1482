/*
 * Stand-in for the app's AWS Lambda functions (LambdaForCreation, LambdaForDoubleCreation, LambdaForDeletion,
 * LambdaForDoubleDeletion, TimerAndNotificationManager, SetTimeLimit, UnsetTimeLimit, testIot, alexaUserCreation,
 * VerifyEmail, IotCertificateGenerator, GetTrackingData, GetRemoteInfo, RemoteForFavorite, configureRemote,
 * remoteTested): what the stubbed AWSLambdaClient runs instead of the cloud.
 *
 * Where it runs: inside the Robolectric sandbox, in the class loader of the test that calls install(), which is
 * the loader of the app's AWSLambdaClient stub it plugs into (so LambdaFunctions and ByteBuffer are passed
 * directly, no reflection). It talks to the broker stand-in the way a cloud function talks to AWS IoT: over MQTT,
 * with its own paho client; the only call across to the system class loader is through CloudStandIn's forwarding
 * methods (registering an issued certificate, waiting for a subscriber), which pass Strings only.
 */
package standin;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.lambda.AWSLambdaClient;
import com.amazonaws.services.lambda.LambdaFunctions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The functions, each answering in the shape its caller parses and keeping its state in the public fields below
 * (a test reads them). Keys of per-button state are "deviceId#pin".
 * <ul>
 * <li>TimerAndNotificationManager: alert create/delete, timer create/delete. Confirms on
 *   {deviceId}/response/update/confirm with {"pin","type","value","macid"}: alert create ("alert", 1, phoneId),
 *   alert delete ("alert", 0, imei; "security" for an alert created in the room "SECURITY ROOM", which is what the
 *   app's security screen waits for), timer create ("timer", 1), timer delete ("timer", 0). A timer switches its
 *   pin to triggeringState after timerInMinutes (or at once with {@link #runTimer}); an alert notifies the phone
 *   ({@link #notifications}) when its pin turns on.</li>
 * <li>SetTimeLimit / UnsetTimeLimit: reminders ("manual_limit", time in minutes), confirmed as ("reminder", 1,
 *   phoneId) / ("reminder", 0, imei); a reminder notifies the phone when its pin stays on for that long
 *   ({@link #runReminder} checks at once).</li>
 * <li>testIot ({"deviceId","pinId"}: the reminder notification's "Turn Off"): switches the pin off.</li>
 * <li>LambdaForCreation / LambdaForDoubleCreation / LambdaForDeletion / LambdaForDoubleDeletion: schedule rules
 *   (AWS cron, UTC) by rule name, replies {"reply":"CreateYes"|"CreateNo"|"DeleteYes"|"DeleteNo","scheduleName"}.
 *   A rule switches its pin when its cron matches (checked each minute; {@link #runRule} at once,
 *   {@link #rulesDueAt} to check a time); a one-day schedule (DateSchedule "true") is dropped when its
 *   CronOfDateSchedule comes. A cron that is not a valid 6-field AWS cron gives "CreateNo".</li>
 * <li>alexaUserCreation ({"username","password"}): keeps the account, publishes {"created":"true"|"false"} on
 *   {username}/alexa.</li>
 * <li>VerifyEmail ({"destination"}): returns {"otp"}, kept in {@link #emailOtps} (what the mail would carry).</li>
 * <li>IotCertificateGenerator: a new certificate + key pair ({@link StandInPki}), registered with the broker
 *   stand-in, as {"certificateArn","certificateId","certificatePem","keyPair":{"PublicKey","PrivateKey"}} with the
 *   private key in PKCS#1 PEM (what AWSIotKeystoreHelper.saveCertificateAndPrivateKey reads).</li>
 * <li>GetTrackingData ({"homeId"}): {"response":{room:[{"action","timestamp","key":"deviceId#pin"}]},"totalTime":
 *   {"deviceId#pin": ms on}} from every pin change of that home's simulated modules (room =
 *   {@link SimulatedModule#room}, home = {@link SimulatedModule#home}).</li>
 * <li>GetRemoteInfo ({"key","deviceId","button"}), configureRemote step 3: send the button's IR code from the
 *   catalogue of the REST backend stand-in ({@link Backend#remoteButtons}) to the blaster on {deviceId}/request/ir
 *   as {"cmd","type","name"}; the blaster answers the app on {deviceId}/response/ir.</li>
 * <li>configureRemote step 1 ({"type"}) -> {"names":[brands]}, step 2 ({"name"}) -> {"keys":[remote keys]}, from
 *   {@link Backend#remoteCatalogue}; remoteTested: kept in {@link #testedRemotes}.</li>
 * <li>RemoteForFavorite ({"uniqueKey","deviceId","channelName","brandName"}): sends the digits of the channel's
 *   number ({@link #channelNumbers}, "brand#channel" -> "104") to the blaster; {"result":"pass"|"fail"}.</li>
 * </ul>
 * What the app reads back from the cloud database and never writes, the functions keep there, under the home
 * (homeId / HomeId of the request): an alert as {home}/alerts/{deviceId}/{deviceId}{pin}/{phoneId} =
 * firebaseInstanceId ("security" instead of "alerts" in the room "SECURITY ROOM"), a reminder likewise under
 * "reminder"; they remove those on delete, and remove the app's own {home}/timer/{deviceId}{pin} and
 * {home}/schedule/{ScheduleName} nodes when the timer is deleted or has run and when the schedule is deleted or
 * its one day has passed.
 * A function name it does not know gives ResourceNotFoundException (an AmazonServiceException, as the service);
 * a request missing what a function needs fails inside the function (an "Unhandled" function error).
 */
public final class CloudFunctions implements LambdaFunctions {
    public static final String ACCOUNT = "000000000000";
    public static final String REGION = "us-west-2";
    private static CloudFunctions installed;

    /** "name payload" of every invocation, oldest first */
    public final List<String> invocations = new CopyOnWriteArrayList<>();
    /** alert create payloads by "deviceId#pin" */
    public final Map<String, JsonObject> alerts = new ConcurrentHashMap<>();
    /** reminder create payloads by "deviceId#pin" */
    public final Map<String, JsonObject> reminders = new ConcurrentHashMap<>();
    /** timer create payloads (+ "dueAt" ms) by "deviceId#pin" */
    public final Map<String, JsonObject> timers = new ConcurrentHashMap<>();
    /** schedule rules by rule name: {"device_id","pin","state","cron","ScheduleName","HomeId","DateSchedule"} */
    public final Map<String, JsonObject> rules = new ConcurrentHashMap<>();
    /** schedules by ScheduleName: {"HomeId","DateSchedule","CronOfAutoSchedule","CronOfDateSchedule","rules":[...]} */
    public final Map<String, JsonObject> schedules = new ConcurrentHashMap<>();
    /** Alexa accounts: username (home id) -> password */
    public final Map<String, String> alexaUsers = new ConcurrentHashMap<>();
    /** the last OTP mailed to each address */
    public final Map<String, String> emailOtps = new ConcurrentHashMap<>();
    /** issued certificates by certificateId: {"certificateArn","certificatePem"} */
    public final Map<String, JsonObject> certificates = new ConcurrentHashMap<>();
    /** every pin change of a simulated module: {"deviceId","pin","state","timestamp","room","homeId"} */
    public final List<JsonObject> tracking = new CopyOnWriteArrayList<>();
    /** push notifications sent to phones: {"to": firebaseInstanceId, "data": {"body","type","deviceId","pinId"}} */
    public final List<JsonObject> notifications = new CopyOnWriteArrayList<>();
    /** favourite-channel presses (RemoteForFavorite payloads + "result") */
    public final List<JsonObject> favourites = new CopyOnWriteArrayList<>();
    /** channel numbers for favourites: "brand#channel" -> "104" */
    public final Map<String, String> channelNumbers = new ConcurrentHashMap<>();
    /** remotes marked as tested (remoteTested payloads) */
    public final List<JsonObject> testedRemotes = new CopyOnWriteArrayList<>();

    private final Map<String, ScheduledFuture<?>> timerJobs = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> reminderJobs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService clock;
    private final MqttClient mqtt;

    private CloudFunctions() throws Exception {
        CloudStandIn.start();
        clock = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "cloud-functions");
            t.setDaemon(true);
            return t;
        });
        mqtt = SimulatedModule.connect("cloud-functions-" + UUID.randomUUID(), new MqttCallback() {
            @Override public void connectionLost(Throwable cause) { }
            @Override public void messageArrived(String topic, MqttMessage message) { }
            @Override public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        SimulatedModule.addListener(this::onModuleChange);
        long toNextMinute = 60_000 - System.currentTimeMillis() % 60_000;
        clock.scheduleAtFixedRate(this::tick, toNextMinute, 60_000, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts the broker stand-in if needed (forwarded to the system class loader), makes the functions once per
     * class loader and installs them into the AWSLambdaClient stub; returns them.
     */
    public static synchronized CloudFunctions install() throws Exception {
        if (installed == null) installed = new CloudFunctions();
        AWSLambdaClient.setFunctions(installed);
        return installed;
    }

    /** The installed functions, or null. */
    public static synchronized CloudFunctions get() {
        return installed;
    }

    /** Forgets all state (between tests); pending timers and reminders are cancelled. */
    public void reset() {
        timerJobs.values().forEach(f -> f.cancel(false));
        reminderJobs.values().forEach(f -> f.cancel(false));
        timerJobs.clear();
        reminderJobs.clear();
        invocations.clear(); alerts.clear(); reminders.clear(); timers.clear(); rules.clear(); schedules.clear();
        alexaUsers.clear(); emailOtps.clear(); certificates.clear(); tracking.clear(); notifications.clear();
        favourites.clear(); channelNumbers.clear(); testedRemotes.clear();
    }

    @Override
    public ByteBuffer invoke(String functionName, ByteBuffer payload) throws Exception {
        String text = payload == null ? "" : StandardCharsets.UTF_8.decode(payload.duplicate()).toString();
        invocations.add(functionName + " " + text);
        JsonObject out;
        switch (functionName) {
            case "TimerAndNotificationManager": out = timerAndNotificationManager(json(text)); break;
            case "SetTimeLimit": out = setTimeLimit(json(text)); break;
            case "UnsetTimeLimit": out = unsetTimeLimit(json(text)); break;
            case "testIot": out = testIot(json(text)); break;
            case "LambdaForCreation": out = createSchedule(json(text), false); break;
            case "LambdaForDoubleCreation": out = createSchedule(json(text), true); break;
            case "LambdaForDeletion": out = deleteSchedule(json(text), false); break;
            case "LambdaForDoubleDeletion": out = deleteSchedule(json(text), true); break;
            case "alexaUserCreation": out = alexaUserCreation(json(text)); break;
            case "VerifyEmail": out = verifyEmail(json(text)); break;
            case "IotCertificateGenerator": out = iotCertificateGenerator(); break;
            case "GetTrackingData": out = trackingData(json(text)); break;
            case "GetRemoteInfo": out = getRemoteInfo(json(text)); break;
            case "RemoteForFavorite": out = remoteForFavorite(json(text)); break;
            case "configureRemote": out = configureRemote(json(text)); break;
            case "remoteTested": {
                testedRemotes.add(json(text));
                out = result("saved");
                break;
            }
            default: {
                AmazonServiceException e = new AmazonServiceException(
                        "Function not found: arn:aws:lambda:" + REGION + ":" + ACCOUNT + ":function:" + functionName);
                e.setErrorCode("ResourceNotFoundException");
                e.setStatusCode(404);
                e.setServiceName("AWSLambda");
                throw e;
            }
        }
        return ByteBuffer.wrap(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- alerts, timers, reminders

    private JsonObject timerAndNotificationManager(JsonObject in) {
        String deviceId = need(in, "deviceId");
        int pin = Integer.parseInt(need(in, "pinId"));
        String key = deviceId + "#" + pin;
        String what = need(in, "eventType") + "/" + need(in, "actionType");
        switch (what) {
            case "alert/create":
                alerts.put(key, in);
                homeNode(str(in, "homeId"), alertNode(in), deviceId, deviceId + pin, str(in, "phoneId"))
                        .ifPresent(r -> r.setValue(str(in, "firebaseInstanceId")));
                confirm(deviceId, pin, "alert", 1, str(in, "phoneId"));
                return result("Alert created");
            case "alert/delete": {
                JsonObject alert = alerts.remove(key);
                String type = alert != null && "SECURITY ROOM".equals(str(alert, "roomName")) ? "security" : "alert";
                homeNode(str(in, "homeId"), alertNode(alert), deviceId, deviceId + pin, str(in, "imei"))
                        .ifPresent(DatabaseReference::removeValue);
                confirm(deviceId, pin, type, 0, str(in, "imei"));
                return result("Alert deleted");
            }
            case "timer/create": {
                int minutes = Integer.parseInt(need(in, "timerInMinutes"));
                Integer.parseInt(need(in, "triggeringState"));
                JsonObject timer = in.deepCopy();
                timer.addProperty("dueAt", System.currentTimeMillis() + minutes * 60_000L);
                ScheduledFuture<?> old = timerJobs.put(key, clock.schedule(() -> runTimer(deviceId, pin), minutes, TimeUnit.MINUTES));
                if (old != null) old.cancel(false);
                timers.put(key, timer);
                confirm(deviceId, pin, "timer", 1, "");
                return result("Timer created");
            }
            case "timer/delete": {
                ScheduledFuture<?> job = timerJobs.remove(key);
                if (job != null) job.cancel(false);
                timers.remove(key);
                homeNode(str(in, "homeId"), "timer", deviceId + pin).ifPresent(DatabaseReference::removeValue);
                confirm(deviceId, pin, "timer", 0, "");
                return result("Timer deleted");
            }
            default:
                throw new IllegalArgumentException("Unknown event " + what);
        }
    }

    /** Runs a pending timer now (switches its pin to the triggering state); false if there is none. */
    public boolean runTimer(String deviceId, int pin) {
        String key = deviceId + "#" + pin;
        JsonObject timer = timers.remove(key);
        ScheduledFuture<?> job = timerJobs.remove(key);
        if (job != null) job.cancel(false);
        if (timer == null) return false;
        command(deviceId, pin, Integer.parseInt(str(timer, "triggeringState")));
        homeNode(str(timer, "homeId"), "timer", deviceId + pin).ifPresent(DatabaseReference::removeValue);
        return true;
    }

    private JsonObject setTimeLimit(JsonObject in) {
        String deviceId = need(in, "deviceId");
        int pin = Integer.parseInt(need(in, "pinId"));
        Integer.parseInt(need(in, "time"));
        reminders.put(deviceId + "#" + pin, in);
        homeNode(str(in, "homeId"), "reminder", deviceId, deviceId + pin, str(in, "phoneId"))
                .ifPresent(r -> r.setValue(str(in, "firebaseInstanceId")));
        SimulatedModule m = SimulatedModule.get(deviceId);
        if (m != null && m.state(pin) > 0) armReminder(deviceId, pin);
        confirm(deviceId, pin, "reminder", 1, str(in, "phoneId"));
        return result("Reminder created");
    }

    private JsonObject unsetTimeLimit(JsonObject in) {
        String deviceId = need(in, "deviceId");
        int pin = Integer.parseInt(need(in, "pinId"));
        String key = deviceId + "#" + pin;
        reminders.remove(key);
        homeNode(str(in, "homeId"), "reminder", deviceId, deviceId + pin, str(in, "imei"))
                .ifPresent(DatabaseReference::removeValue);
        ScheduledFuture<?> job = reminderJobs.remove(key);
        if (job != null) job.cancel(false);
        confirm(deviceId, pin, "reminder", 0, str(in, "imei"));
        return result("Reminder deleted");
    }

    private void armReminder(String deviceId, int pin) {
        String key = deviceId + "#" + pin;
        JsonObject r = reminders.get(key);
        if (r == null) return;
        long minutes = Long.parseLong(str(r, "time"));
        ScheduledFuture<?> old = reminderJobs.put(key, clock.schedule(() -> runReminder(deviceId, pin), minutes, TimeUnit.MINUTES));
        if (old != null) old.cancel(false);
    }

    /** Sends the reminder's notification now if its pin is on; false if it is off or has no reminder. */
    public boolean runReminder(String deviceId, int pin) {
        String key = deviceId + "#" + pin;
        JsonObject r = reminders.get(key);
        SimulatedModule m = SimulatedModule.get(deviceId);
        reminderJobs.remove(key);
        if (r == null || m == null || m.state(pin) <= 0) return false;
        notify(str(r, "firebaseInstanceId"), "reminder", deviceId, pin,
                str(r, "deviceName") + " in " + str(r, "roomName") + " is ON for " + str(r, "time") + " minutes");
        return true;
    }

    private JsonObject testIot(JsonObject in) {
        command(need(in, "deviceId"), Integer.parseInt(need(in, "pinId")), 0);
        return result("Turned off");
    }

    private void onModuleChange(SimulatedModule m, int pin, int before, int after) {
        JsonObject t = new JsonObject();
        t.addProperty("deviceId", m.id);
        t.addProperty("pin", pin);
        t.addProperty("state", after);
        t.addProperty("timestamp", System.currentTimeMillis());
        t.addProperty("room", m.room);
        t.addProperty("homeId", m.home);
        tracking.add(t);
        String key = m.id + "#" + pin;
        if (after > 0 && before == 0) {
            JsonObject alert = alerts.get(key);
            if (alert != null) {
                notify(str(alert, "firebaseInstanceId"), "alert", m.id, pin,
                        str(alert, "deviceName") + " in " + str(alert, "roomName") + " was turned ON");
            }
            armReminder(m.id, pin);
        } else if (after == 0) {
            ScheduledFuture<?> job = reminderJobs.remove(key);
            if (job != null) job.cancel(false);
        }
    }

    private void notify(String to, String type, String deviceId, int pin, String body) {
        JsonObject data = new JsonObject();
        data.addProperty("body", body);
        data.addProperty("type", type);
        data.addProperty("deviceId", deviceId);
        data.addProperty("pinId", String.valueOf(pin));
        JsonObject n = new JsonObject();
        n.addProperty("to", to);
        n.add("data", data);
        notifications.add(n);
    }

    // ---------------------------------------------------------------- schedules

    private JsonObject createSchedule(JsonObject in, boolean pair) {
        String scheduleName = need(in, "ScheduleName");
        List<JsonObject> parts = pair
                ? List.of(in.getAsJsonObject("first"), in.getAsJsonObject("second")) : List.of(in);
        for (JsonObject p : parts) {
            if (p == null || Cron.parse(str(p, "cron")) == null || str(p, "rulename").isEmpty()
                    || str(p, "device_id").isEmpty()) {
                return scheduleReply("CreateNo", scheduleName);
            }
            Integer.parseInt(need(p, "pin"));
            Integer.parseInt(need(p, "state"));
        }
        JsonObject schedule = new JsonObject();
        for (String k : new String[] {"HomeId", "DateSchedule", "CronOfAutoSchedule", "CronOfDateSchedule"}) {
            if (in.has(k)) schedule.add(k, in.get(k));
        }
        JsonArray names = new JsonArray();
        for (JsonObject p : parts) {
            JsonObject rule = new JsonObject();
            for (String k : new String[] {"device_id", "pin", "state", "cron", "description"}) {
                if (p.has(k)) rule.add(k, p.get(k));
            }
            rule.addProperty("ScheduleName", scheduleName);
            rule.addProperty("HomeId", str(in, "HomeId"));
            rule.addProperty("DateSchedule", str(in, "DateSchedule"));
            rules.put(str(p, "rulename"), rule);
            names.add(str(p, "rulename"));
        }
        schedule.add("rules", names);
        schedules.put(scheduleName, schedule);
        return scheduleReply("CreateYes", scheduleName);
    }

    private JsonObject deleteSchedule(JsonObject in, boolean pair) {
        String scheduleName = need(in, "ScheduleName");
        List<String> names = pair
                ? List.of(str(in.getAsJsonObject("first"), "rulename"), str(in.getAsJsonObject("second"), "rulename"))
                : List.of(need(in, "rulename"));
        boolean all = true;
        for (String n : names) all &= rules.remove(n) != null;
        JsonObject schedule = schedules.get(scheduleName);
        if (schedule != null) {
            JsonArray left = new JsonArray();
            for (JsonElement e : schedule.getAsJsonArray("rules")) if (rules.containsKey(e.getAsString())) left.add(e);
            if (left.isEmpty()) {
                schedules.remove(scheduleName);
                homeNode(str(schedule, "HomeId"), "schedule", scheduleName).ifPresent(DatabaseReference::removeValue);
            } else {
                schedule.add("rules", left);
            }
        }
        return scheduleReply(all ? "DeleteYes" : "DeleteNo", scheduleName);
    }

    /** Runs a schedule rule now (switches its pin to its state); false if there is no such rule. */
    public boolean runRule(String ruleName) {
        JsonObject rule = rules.get(ruleName);
        if (rule == null) return false;
        command(str(rule, "device_id"), Integer.parseInt(str(rule, "pin")), Integer.parseInt(str(rule, "state")));
        return true;
    }

    /** The rule names whose cron matches this instant (ISO-8601, e.g. "2024-05-06T15:30:00Z"), sorted. */
    public List<String> rulesDueAt(String instant) {
        ZonedDateTime t = Instant.parse(instant).atZone(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
        List<String> due = new ArrayList<>();
        new TreeMap<>(rules).forEach((name, rule) -> {
            Cron c = Cron.parse(str(rule, "cron"));
            if (c != null && c.matches(t)) due.add(name);
        });
        return due;
    }

    /** Each minute: runs the rules due, drops one-day schedules whose CronOfDateSchedule has come. */
    private void tick() {
        try {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
            for (String name : rulesDueAt(now.toInstant().toString())) runRule(name);
            for (Map.Entry<String, JsonObject> e : new TreeMap<>(schedules).entrySet()) {
                JsonObject s = e.getValue();
                Cron end = Cron.parse(str(s, "CronOfDateSchedule"));
                if ("true".equals(str(s, "DateSchedule")) && end != null && end.matches(now)) {
                    for (JsonElement r : s.getAsJsonArray("rules")) rules.remove(r.getAsString());
                    schedules.remove(e.getKey());
                    homeNode(str(s, "HomeId"), "schedule", e.getKey()).ifPresent(DatabaseReference::removeValue);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static JsonObject scheduleReply(String reply, String scheduleName) {
        JsonObject o = new JsonObject();
        o.addProperty("reply", reply);
        o.addProperty("scheduleName", scheduleName);
        return o;
    }

    /**
     * An AWS (EventBridge) cron expression "cron(minutes hours day-of-month month day-of-week year)", UTC:
     * values, lists a,b, ranges a-b, increments a/b, '*', '?'; months JAN..DEC, weekdays 1..7 = SUN..SAT or their
     * names (three letters or whole).
     */
    static final class Cron {
        private final BitSet minutes, hours, days, months, weekdays, years;
        private final boolean anyDay, anyWeekday;

        private Cron(String[] f) {
            minutes = field(f[0], 0, 59, null);
            hours = field(f[1], 0, 23, null);
            days = field(f[2], 1, 31, null);
            months = field(f[3], 1, 12, new String[] {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"});
            weekdays = field(f[4], 1, 7, new String[] {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"});
            years = field(f[5], 1970, 2199, null);
            anyDay = f[2].equals("?") || f[2].equals("*");
            anyWeekday = f[4].equals("?") || f[4].equals("*");
        }

        /** null if the text is not a valid expression */
        static Cron parse(String text) {
            if (text == null || !text.startsWith("cron(") || !text.endsWith(")")) return null;
            String[] f = text.substring(5, text.length() - 1).trim().split("\\s+");
            if (f.length != 6) return null;
            if (f[2].equals("?") == f[4].equals("?")) return null;      // exactly one of day/weekday is '?'
            try {
                return new Cron(f);
            } catch (RuntimeException e) {
                return null;
            }
        }

        boolean matches(ZonedDateTime t) {
            int weekday = t.getDayOfWeek() == DayOfWeek.SUNDAY ? 1 : t.getDayOfWeek().getValue() + 1;
            boolean day = anyDay || days.get(t.getDayOfMonth());
            boolean wday = anyWeekday || weekdays.get(weekday);
            return minutes.get(t.getMinute()) && hours.get(t.getHour()) && day && wday
                    && months.get(t.getMonthValue()) && years.get(t.getYear());
        }

        private static BitSet field(String text, int min, int max, String[] names) {
            BitSet set = new BitSet();
            for (String part : text.split(",")) {
                int step = 1;
                String range = part;
                int slash = part.indexOf('/');
                if (slash >= 0) {
                    step = Integer.parseInt(part.substring(slash + 1));
                    range = part.substring(0, slash);
                }
                int from, to;
                if (range.equals("*") || range.equals("?")) {
                    from = min;
                    to = max;
                } else if (range.indexOf('-') > 0) {
                    from = value(range.substring(0, range.indexOf('-')), min, names);
                    to = value(range.substring(range.indexOf('-') + 1), min, names);
                } else {
                    from = value(range, min, names);
                    to = slash >= 0 ? max : from;
                }
                if (from < min || to > max || from > to || step < 1) throw new IllegalArgumentException(part);
                for (int v = from; v <= to; v += step) set.set(v);
            }
            return set;
        }

        /** a number, or a name: three letters (MON, JAN) or the whole word (MONDAY, JANUARY) */
        private static int value(String text, int min, String[] names) {
            if (names != null && !text.isEmpty() && Character.isLetter(text.charAt(0))) {
                String u = text.toUpperCase(Locale.ROOT);
                for (int i = 0; i < names.length; i++) {
                    if (u.equals(names[i]) || u.equals(fullName(names[i]))) return min + i;
                }
                throw new IllegalArgumentException(text);
            }
            return Integer.parseInt(text);
        }

        private static String fullName(String abbreviation) {
            for (DayOfWeek d : DayOfWeek.values()) if (d.name().startsWith(abbreviation)) return d.name();
            for (Month m : Month.values()) if (m.name().startsWith(abbreviation)) return m.name();
            return abbreviation;
        }
    }

    // ---------------------------------------------------------------- accounts, mail, certificates, tracking

    private JsonObject alexaUserCreation(JsonObject in) {
        String user = need(in, "username");
        String password = need(in, "password");
        boolean created = alexaUsers.put(user, password) == null;
        JsonObject out = new JsonObject();
        out.addProperty("created", String.valueOf(created));
        publishWhenHeard(user + "/alexa", out.deepCopy());
        return out;
    }

    private JsonObject verifyEmail(JsonObject in) {
        String to = need(in, "destination").trim();
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new IllegalArgumentException("Invalid email address: " + to);
        String otp = String.valueOf(100000 + random.nextInt(900000));
        emailOtps.put(to, otp);
        JsonObject out = new JsonObject();
        out.addProperty("otp", otp);
        return out;
    }

    private JsonObject iotCertificateGenerator() throws Exception {
        StandInPki.Issued issued = StandInPki.issueSelfSigned("eden-app-" + (certificates.size() + 1));
        CloudStandIn.registerCertificate(issued.certificatePem);
        String arn = "arn:aws:iot:" + REGION + ":" + ACCOUNT + ":cert/" + issued.certId;
        JsonObject kept = new JsonObject();
        kept.addProperty("certificateArn", arn);
        kept.addProperty("certificatePem", issued.certificatePem);
        certificates.put(issued.certId, kept);
        JsonObject keyPair = new JsonObject();
        keyPair.addProperty("PublicKey", issued.publicKeyPem);
        keyPair.addProperty("PrivateKey", issued.privateKeyPem);
        JsonObject out = new JsonObject();
        out.addProperty("certificateArn", arn);
        out.addProperty("certificateId", issued.certId);
        out.addProperty("certificatePem", issued.certificatePem);
        out.add("keyPair", keyPair);
        return out;
    }

    private JsonObject trackingData(JsonObject in) {
        String home = need(in, "homeId");
        JsonObject response = new JsonObject();
        Map<String, Long> onMs = new TreeMap<>();
        Map<String, Long> onSince = new TreeMap<>();
        for (JsonObject t : tracking) {
            if (!home.equals(str(t, "homeId"))) continue;
            String key = str(t, "deviceId") + "#" + t.get("pin").getAsInt();
            long at = t.get("timestamp").getAsLong();
            boolean on = t.get("state").getAsInt() != 0;
            JsonObject entry = new JsonObject();
            entry.addProperty("action", on ? "Turned ON" : "Turned OFF");
            entry.addProperty("timestamp", at);
            entry.addProperty("key", key);
            String room = str(t, "room");
            if (!response.has(room)) response.add(room, new JsonArray());
            response.getAsJsonArray(room).add(entry);
            onMs.putIfAbsent(key, 0L);
            Long since = onSince.remove(key);
            if (since != null) onMs.merge(key, at - since, Long::sum);
            if (on) onSince.put(key, at);
        }
        long now = System.currentTimeMillis();
        onSince.forEach((key, since) -> onMs.merge(key, now - since, Long::sum));
        JsonObject totalTime = new JsonObject();
        onMs.forEach(totalTime::addProperty);
        JsonObject out = new JsonObject();
        out.add("response", response);
        out.add("totalTime", totalTime);
        return out;
    }

    // ---------------------------------------------------------------- IR remotes

    private JsonObject getRemoteInfo(JsonObject in) {
        String button = need(in, "button");
        return result(sendIr(need(in, "deviceId"), need(in, "key"), button) ? "sent" : "no such button: " + button);
    }

    private JsonObject configureRemote(JsonObject in) {
        Backend backend = backend();
        switch (need(in, "step")) {
            case "1": {
                JsonArray names = new JsonArray();
                synchronized (backend) {
                    backend.remoteCatalogue.getOrDefault(need(in, "type"), Map.of()).keySet().forEach(names::add);
                }
                JsonObject out = new JsonObject();
                out.add("names", names);
                return out;
            }
            case "2": {
                JsonArray keys = new JsonArray();
                String brand = need(in, "name");
                synchronized (backend) {
                    for (Map<String, List<String>> brands : backend.remoteCatalogue.values()) {
                        brands.getOrDefault(brand, List.of()).forEach(keys::add);
                    }
                }
                JsonObject out = new JsonObject();
                out.add("keys", keys);
                return out;
            }
            case "3": {
                String button = need(in, "buttonName");
                return result(sendIr(need(in, "deviceId"), need(in, "uniqueKey"), button) ? "sent" : "no such button: " + button);
            }
            default:
                throw new IllegalArgumentException("Unknown step " + str(in, "step"));
        }
    }

    private JsonObject remoteForFavorite(JsonObject in) {
        String key = need(in, "uniqueKey");
        String deviceId = need(in, "deviceId");
        String number = channelNumbers.get(need(in, "brandName") + "#" + need(in, "channelName"));
        boolean ok = number != null && !number.isEmpty();
        if (ok) {
            for (char digit : number.toCharArray()) ok &= button(key, String.valueOf(digit)) != null;
        }
        if (ok) {
            for (char digit : number.toCharArray()) sendIr(deviceId, key, String.valueOf(digit));
        }
        JsonObject kept = in.deepCopy();
        kept.addProperty("result", ok ? "pass" : "fail");
        favourites.add(kept);
        JsonObject out = new JsonObject();
        out.addProperty("result", ok ? "pass" : "fail");
        return out;
    }

    /** Sends the remote's button to the blaster; false (and an empty command, which the blaster refuses) if unknown. */
    private boolean sendIr(String deviceId, String remoteKey, String buttonName) {
        JsonObject b = button(remoteKey, buttonName);
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", b != null && b.has("code") ? b.get("code").getAsString() : "");
        cmd.addProperty("type", b != null && b.has("type") ? b.get("type").getAsString() : "");
        cmd.addProperty("name", buttonName);
        publish(deviceId + "/request/ir", cmd);
        return b != null;
    }

    /** The catalogue's button of this remote with this name (case ignored), or null. */
    private static JsonObject button(String remoteKey, String name) {
        Backend backend = backend();
        synchronized (backend) {
            JsonArray buttons = backend.remoteButtons.get(remoteKey);
            if (buttons == null) return null;
            for (JsonElement e : buttons) {
                JsonObject b = e.getAsJsonObject();
                if (b.has("name") && b.get("name").getAsString().equalsIgnoreCase(name)) return b.deepCopy();
            }
        }
        return null;
    }

    private static Backend backend() {
        try {
            return Backend.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- MQTT

    /** Tells the module to switch a pin, as the app does: {deviceId}/request {"gpio":{"pin","state"}}. */
    private void command(String deviceId, int pin, int state) {
        JsonObject g = new JsonObject();
        g.addProperty("pin", pin);
        g.addProperty("state", state);
        JsonObject o = new JsonObject();
        o.add("gpio", g);
        publish(deviceId + "/request", o);
    }

    /** {deviceId}/response/update/confirm {"pin","type","value","macid"}, once the app listens there. */
    private void confirm(String deviceId, int pin, String type, int value, String macid) {
        JsonObject o = new JsonObject();
        o.addProperty("pin", pin);
        o.addProperty("type", type);
        o.addProperty("value", value);
        o.addProperty("macid", macid);
        publishWhenHeard(deviceId + "/response/update/confirm", o);
    }

    /**
     * Publishes from the functions' thread once some client subscribes to the topic (at most 5 s): the app
     * subscribes just before it invokes, and its SUBSCRIBE may reach the broker after the function has run.
     */
    private void publishWhenHeard(String topic, JsonObject payload) {
        clock.execute(() -> {
            try {
                CloudStandIn.awaitSubscriber(topic, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            publish(topic, payload);
        });
    }

    private void publish(String topic, JsonObject payload) {
        try {
            mqtt.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            throw new IllegalStateException("publish to " + topic + " failed", e);
        }
    }

    // ---------------------------------------------------------------- cloud database

    /** The node at home/path... of the cloud database; none when the request named no home or a part is empty. */
    private static java.util.Optional<DatabaseReference> homeNode(String home, String... path) {
        if (home.isEmpty()) return java.util.Optional.empty();
        DatabaseReference r = FirebaseDatabase.getInstance().getReference(home);
        for (String p : path) {
            if (p.isEmpty()) return java.util.Optional.empty();
            r = r.child(p);
        }
        return java.util.Optional.of(r);
    }

    /** Where an alert is kept: "security" for the room "SECURITY ROOM", else "alerts". */
    private static String alertNode(JsonObject alert) {
        return alert != null && "SECURITY ROOM".equals(str(alert, "roomName")) ? "security" : "alerts";
    }

    // ---------------------------------------------------------------- JSON

    private static JsonObject json(String text) {
        if (text.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(text);
        if (!e.isJsonObject()) throw new IllegalArgumentException("Payload is not a JSON object");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v.isEmpty()) throw new IllegalArgumentException("Missing " + key);
        return v;
    }

    private static JsonObject result(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", message);
        return o;
    }
}
