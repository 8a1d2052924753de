/*
 * Holds one income row's display strings. The three-argument constructor leaves id null, which
 * marks an entry with no detail to open.
 */
package com.ixsaza.shike.models;

/**
 * One income entry; id is null for entries that open no detail.
 */
public class IncomeBean {
    private String time;
    private String name;
    private String money;
    private String id;

    public IncomeBean(String time, String name, String money) {
        this(time, name, money, null);
    }

    public IncomeBean(String time, String name, String money, String id) {
        this.time = time;
        this.name = name;
        this.money = money;
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getMoney() {
        return money;
    }

    public String getId() {
        return id;
    }
}
