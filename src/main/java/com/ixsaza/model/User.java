/*
 * Carries one user's profile, counters and relationship state, filled either by Gson from JSON or
 * rebuilt from an Android Parcel when passed between components. The SerializedName annotations
 * map differently named JSON keys onto the fields. writeToParcel and the private Parcel
 * constructor form a pair: they must write and read the same fields, in the same order and with
 * the same primitive types, or every later field comes back shifted. The photo list travels
 * through the parcel, but the offline message list does not, so a parcelled copy starts with an
 * empty message list. Accessors are plain field access except getAvatar, which fills in a default.
 */
package com.ixsaza.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户实体类
 */
public class User implements Parcelable {

    /**
     * Gson reads the JSON key uid into id. Fields without SerializedName, such as username,
     * nickname or job, are matched by their own field name, so renaming one of those changes the
     * JSON key it expects.
     */
    @SerializedName("uid")
    private int id;
    @SerializedName("oola_no")
    private String oolaId;
    private String username;
    @SerializedName("phone")
    private String phoneNumber;
    @SerializedName("email")
    private String emailAddress;
    private String nickname;
    @SerializedName("sex")
    private int gender;
    @SerializedName("userface")
    private String avatar;
    @SerializedName("signature")
    private String signature;
    @SerializedName("address")
    private String area;
    private String job;
    private String company;
    @SerializedName("create_time")
    private long registerTime;
    @SerializedName("last_login_time")
    private long lastSignedInTime;
    @SerializedName("like")
    private String hobby;
    @SerializedName("remark")
    private String description;
    private int age;
    private String birthday;
    private String star;
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("video_count")
    private int uploadsCount;
    @SerializedName("qq")
    private String QQ;
    /**
     * Has no SerializedName, so Gson expects a key named distance; it is parcelled as a double
     * between QQ and relationship.
     */
    private double distance;
    //人与人的关系,0: 未关注任何人. 1:登录用户关注别人. 2:登录用户被别人关注
    @SerializedName("rela")
    private int relationship;
    @SerializedName("xg_token")
    private String xgToken;
    @SerializedName("platform")
    private int platform;

    @SerializedName("fans_count")
    private long followersCount;
    @SerializedName("follows_count")
    private long followingsCount;
    @SerializedName("dync_count")
    private long statusesCount;
    @SerializedName("game_count")
    private long gamesCount;
    /**
     * Read from is_register as an int, not a boolean, and parcelled last, after the photo list.
     */
    @SerializedName("is_register")
    private int isRegister;

    /**
     * Both lists start empty. Gson builds a User through the public no-argument constructor, so a
     * response that omits these keys leaves them as empty lists rather than null.
     */
    private List<OfflineMsg> message = new ArrayList<OfflineMsg>();
    private List<Photo> photos = new ArrayList<Photo>();

    /**
     * Values compared against relationship; RELATIONSHIP_FRIEND adds the value 3 beyond those
     * noted at the field.
     */
    public static final int RELATIONSHIP_NONE = 0;
    public static final int RELATIONSHIP_FOLLOWING = 1;
    public static final int RELATIONSHIP_FOLLOWED = 2;
    public static final int RELATIONSHIP_FRIEND = 3;

    /**
     * Codes for which list of users is wanted. The numbers do not follow declaration order:
     * FOLLOWED is 3 and FOLLOWING is 2, so compare against the constants rather than relying on
     * their position.
     */
    public static final int USERS_TYPE_NEARBY = 0;
    public static final int USERS_TYPE_HOT = 1;
    public static final int USERS_TYPE_FOLLOWED = 3;
    public static final int USERS_TYPE_FOLLOWING = 2;
    public static final int USERS_TYPE_RECOMMEND = 4;
    public static final int USERS_TYPE_PLAYING = 5;
    public static final int USERS_TYPE_SEARCH = 6;

    /**
     * Used by Gson and by callers building a User by hand; field initializers still run, leaving
     * message and photos as empty lists.
     */
    public User() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: id is the first int, then oolaId
     * is the first string, and so on. Adding or moving a read here without the matching write
     * shifts every value after it.
     */
    private User(Parcel in) {
        this.id = in.readInt();
        this.oolaId = in.readString();
        this.username = in.readString();
        this.phoneNumber = in.readString();
        this.emailAddress = in.readString();
        this.nickname = in.readString();
        this.gender = in.readInt();
        this.avatar = in.readString();
        this.signature = in.readString();
        this.area = in.readString();
        this.job = in.readString();
        this.company = in.readString();
        this.registerTime = in.readLong();
        this.lastSignedInTime = in.readLong();
        this.hobby = in.readString();
        this.description = in.readString();
        this.apiKey = in.readString();
        this.uploadsCount = in.readInt();
        this.QQ = in.readString();
        this.distance = in.readDouble();
        this.relationship = in.readInt();
        this.followersCount = in.readLong();
        this.followingsCount = in.readLong();
        this.statusesCount = in.readLong();
        this.gamesCount = in.readLong();
        this.age = in.readInt();
        this.birthday = in.readString();
        this.star = in.readString();
        this.xgToken = in.readString();
        this.platform = in.readInt();
        // photos already holds the empty list from its initializer, which runs before this
        // constructor body, so readTypedList fills that list using Photo.CREATOR.
        in.readTypedList(this.photos, Photo.CREATOR);
        this.isRegister = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOolaId() {
        return oolaId;
    }

    public void setOolaId(String oolaId) {
        this.oolaId = oolaId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Replaces a null avatar with a fixed default image address and stores it in the field. After
     * the first call the field is no longer null, so a later writeToParcel sends the default
     * rather than null.
     */
    public String getAvatar() {
        if(avatar==null){
        	avatar = "http://203.0.113.20/app/upload/test/uimg/0.png";
        }
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public long getLastSignedInTime() {
        return lastSignedInTime;
    }

    public void setLastSignedInTime(long lastSignedInTime) {
        this.lastSignedInTime = lastSignedInTime;
    }

    public String getHobby() {
        return hobby;
    }

    public void setHobby(String hobby) {
        this.hobby = hobby;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getStar() {
        return star;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public int getUploadsCount() {
        return uploadsCount;
    }

    public void setUploadsCount(int uploadsCount) {
        this.uploadsCount = uploadsCount;
    }

    public String getQQ() {
        return QQ;
    }

    public void setQQ(String QQ) {
        this.QQ = QQ;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public long getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(long followersCount) {
        this.followersCount = followersCount;
    }

    public long getFollowingsCount() {
        return followingsCount;
    }

    public void setFollowingsCount(long followingsCount) {
        this.followingsCount = followingsCount;
    }

    public long getStatusesCount() {
        return statusesCount;
    }

    public void setStatusesCount(long statusesCount) {
        this.statusesCount = statusesCount;
    }

    public long getGamesCount() {
        return gamesCount;
    }

    public void setGamesCount(long gamesCount) {
        this.gamesCount = gamesCount;
    }

    public String getXgToken() {
        return xgToken;
    }

    public void setXgToken(String xgToken) {
        this.xgToken = xgToken;
    }

    public List<OfflineMsg> getMessage() {
        return message;
    }

    public void setMessage(List<OfflineMsg> message) {
        this.message = message;
    }

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 32 values in a fixed order that the Parcel constructor mirrors. String fields may be
     * null, which writeString accepts, and the message list is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.oolaId);
        dest.writeString(this.username);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.emailAddress);
        dest.writeString(this.nickname);
        dest.writeInt(this.gender);
        dest.writeString(this.avatar);
        dest.writeString(this.signature);
        dest.writeString(this.area);
        dest.writeString(this.job);
        dest.writeString(this.company);
        dest.writeLong(this.registerTime);
        dest.writeLong(this.lastSignedInTime);
        dest.writeString(this.hobby);
        dest.writeString(this.description);
        dest.writeString(this.apiKey);
        dest.writeInt(this.uploadsCount);
        dest.writeString(this.QQ);
        dest.writeDouble(this.distance);
        dest.writeInt(this.relationship);
        dest.writeLong(this.followersCount);
        dest.writeLong(this.followingsCount);
        dest.writeLong(this.statusesCount);
        dest.writeLong(this.gamesCount);
        dest.writeInt(this.age);
        dest.writeString(this.birthday);
        dest.writeString(this.star);
        dest.writeString(this.xgToken);
        dest.writeInt(this.platform);
        // Writes the list with its element count, so readTypedList knows how many Photo entries
        // follow; isRegister must stay after it on both sides.
        dest.writeTypedList(photos);
        dest.writeInt(this.isRegister);
    }

    /**
     * Android reads this static field to rebuild User objects from a parcel; newArray lets it
     * allocate arrays of them.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
