/*
 * Plain data holder for one scheduled event: rule name, cron expressions, target device and pin,
 * state, home, once flag and schedule name. Each value is kept as a String behind a getter and
 * setter pair, with no validation and no defaults.
 */
package com.proj.eden.service.schedule;

public class EventInputType {
    private String cronExpression;
    /**
     * Exposed through getAutoCronExpression and setAutoCronExpression, whose capitalisation
     * differs from the field name.
     */
    private String autocronExpression;
    private String ruleName;
    /**
     * This field name is capitalised and is read and written through getState and setState.
     */
    private String State;
    private String deviceid;
    private String pin;
    private String cronofdateschedule;
    private String home_id;
    /**
     * Held as text rather than a boolean, like the once_state extra that the creation service
     * tests for "true".
     */
    private String once_state;
    private String schedule_name;

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getAutoCronExpression() {
        return autocronExpression;
    }

    public void setAutoCronExpression(String autoCronExpression) {
        this.autocronExpression = autoCronExpression;
    }

    public String getCronofdateschedule() {
        return cronofdateschedule;
    }

    public void setCronofdateschedule(String cronofdateschedule) {
        this.cronofdateschedule = cronofdateschedule;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getHome_id() {
        return home_id;
    }

    public void setHome_id(String home_id) {
        this.home_id = home_id;
    }

    public String getOnce_state() {
        return once_state;
    }

    public void setOnce_state(String once_state) {
        this.once_state = once_state;
    }

    public String getSchedule_name() {
        return schedule_name;
    }

    public void setSchedule_name(String schedule_name) {
        this.schedule_name = schedule_name;
    }
}
