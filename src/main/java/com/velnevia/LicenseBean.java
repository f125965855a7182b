/*
 * Plain holder of a licence row: twelve fields, each with a getter and setter that store and
 * return the value as is, with no checks or defaults.
 */
package com.velnevia;

import java.util.Date;

/**
 * A licence row of a machine.
 */
public class LicenseBean {

    /**
     * The int fields id, is_primary and ulimit read 0 until set; the String and Date fields read
     * null.
     */
    private int id;
    private String machine_name;
    private String machine_id;
    /**
     * The Date setters keep the reference they are given rather than a copy, so changing that Date
     * object later also changes what the getter returns.
     */
    private Date last_used;
    private String status;
    private String token;
    /**
     * An int rather than a boolean, so any int value can be stored here; the class gives the value
     * no meaning of its own.
     */
    private int is_primary;
    private String license_filename;
    private Date created_on;
    private String cpuoruser;
    private int ulimit;
    /**
     * Like last_used and created_on, held as java.util.Date, which carries no time zone of its
     * own.
     */
    private Date expiry_date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMachine_name() {
        return machine_name;
    }

    public void setMachine_name(String machine_name) {
        this.machine_name = machine_name;
    }

    public String getMachine_id() {
        return machine_id;
    }

    public void setMachine_id(String machine_id) {
        this.machine_id = machine_id;
    }

    public Date getLast_used() {
        return last_used;
    }

    public void setLast_used(Date last_used) {
        this.last_used = last_used;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getIs_primary() {
        return is_primary;
    }

    public void setIs_primary(int is_primary) {
        this.is_primary = is_primary;
    }

    public String getLicense_filename() {
        return license_filename;
    }

    public void setLicense_filename(String license_filename) {
        this.license_filename = license_filename;
    }

    public Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(Date created_on) {
        this.created_on = created_on;
    }

    public String getCpuoruser() {
        return cpuoruser;
    }

    public void setCpuoruser(String cpuoruser) {
        this.cpuoruser = cpuoruser;
    }

    public int getUlimit() {
        return ulimit;
    }

    public void setUlimit(int ulimit) {
        this.ulimit = ulimit;
    }

    public Date getExpiry_date() {
        return expiry_date;
    }

    public void setExpiry_date(Date expiry_date) {
        this.expiry_date = expiry_date;
    }
}
