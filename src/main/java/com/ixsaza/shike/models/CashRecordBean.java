/*
 * Holds one withdrawal's id and display strings. Fields are set by the constructor and read
 * through getters, and Gson fills them by field name when a record is read back from JSON.
 */
package com.ixsaza.shike.models;

/**
 * One cash withdrawal, already formatted for display; passed between screens as Gson JSON.
 */
public class CashRecordBean {
    private int id;
    private String time;
    private String type;
    private String money;
    private String status;
    private String account;

    public CashRecordBean(int id, String time, String type, String money, String status, String account) {
        this.id = id;
        this.time = time;
        this.type = type;
        this.money = money;
        this.status = status;
        this.account = account;
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getMoney() {
        return money;
    }

    public String getStatus() {
        return status;
    }

    public String getAccount() {
        return account;
    }
}
