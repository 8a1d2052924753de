/*
 * Holds one entry of a fans or attention list, filled either through setters or from a JSON object
 * for that list. The JSON constructor copies a field only when its key is present, so absent keys
 * leave the Java defaults of null, 0 and false. The list type passed in decides how the follow
 * flag is set. A timestamp key, when present, overwrites the login text.
 */
package com.ixsaza.shike.models;

import com.google.gson.JsonObject;
import com.ixsaza.util.DateUtil;

public class RelationBean {
    private String name;
    private int mid;
    private int type;
    private String imgUrl;
    private boolean follow;
    private String fnum;
    private String age;
    private int sex;
    private String sign;
    private String login;
    private String dis;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public String getFnum() {
        return fnum;
    }

    public void setFnum(String fnum) {
        this.fnum = fnum;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getDis() {
        return dis;
    }

    public void setDis(String dis) {
        this.dis = dis;
    }

    @SuppressWarnings("unused")
    public RelationBean() {
    }

    /**
     * These are the values passed as type to the JSON constructor; only TYPE_FANS is tested there,
     * and any other value is treated as an attention entry.
     */
    public static final int TYPE_FANS = 1;
    public static final int TYPE_ATTENTION = 2;


    /**
     * jsonObject must be non-null, and a present key holding the wrong shape throws from the Gson
     * getter, for example a non-numeric mid.
     */
    public RelationBean(JsonObject jsonObject, int type) {
        setType(type);
        if (jsonObject.has("nick")) {
            setName(jsonObject.get("nick").getAsString());
        }
        if (jsonObject.has("mid")) {
            setMid(jsonObject.get("mid").getAsInt());
        }
        if (jsonObject.has("uimg")) {
            setImgUrl(jsonObject.get("uimg").getAsString());
        }
        // Entries of any type other than TYPE_FANS are always marked followed. A fans entry is
        // followed only when g equals 1, so g 0 gives false, and it stays false when g is absent.
        if (type != TYPE_FANS) {
            setFollow(true);
        } else if (jsonObject.has("g")) {
            setFollow(jsonObject.get("g").getAsInt() == 1);
        }
        if (jsonObject.has("fnum")) {
            setFnum(jsonObject.get("fnum").getAsString());
        }
        if (jsonObject.has("age")) {
            setAge(jsonObject.get("age").getAsString());
        }
        if (jsonObject.has("sex")) {
            setSex(jsonObject.get("sex").getAsInt());
        }
        if (jsonObject.has("sign")) {
            setSign(jsonObject.get("sign").getAsString());
        }
        if (jsonObject.has("login")) {
            setLogin(jsonObject.get("login").getAsString());
        }
        if (jsonObject.has("dis")) {
            setDis(jsonObject.get("dis").getAsString());
        }
        // This runs after the login key, so a t value replaces any login string. t is read as
        // seconds and multiplied by 1000, so t 90 is passed on as 90,000 milliseconds.
        if (jsonObject.has("t")) {
            setLogin(DateUtil.getReadableDateTime(jsonObject.get("t").getAsLong() * 1000).toString());
        }
    }


}
