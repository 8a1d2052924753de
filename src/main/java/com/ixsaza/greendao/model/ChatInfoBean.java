/*
 * Holds one conversation row for the chat list: a mid, display data, an unread count, a pin flag
 * and a last time. Static queries over ChatInfoBeanDao sum, clear, find and search those rows.
 * Besides real rows, the list also carries marker items made by gap, msgItem and voteItem.
 * getItemType maps any bean to the view type the list needs, so an adapter reads one int instead
 * of several flags.
 */
package com.ixsaza.greendao.model;

import android.util.Log;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ChatInfoBean {
    private Long id;
    private Integer mid = 0;               // 用户 ID
    private String icon_url;      // 用户照片
    private String nickname;        // 用户昵称
    private String last_message;    // 用户的最后消息
    private Integer unread = 0;   // 用户未读消息
    private Integer top = 0;
    private Integer type = 0;
    private Long last_time = 0L;
    /**
     * gap, systemMsg and vote are set only through setGap and the marker factories; the all-fields
     * constructor leaves them false.
     */
    private boolean gap = false;    // 用于处理分界线的类型
    boolean systemMsg;              // 是否是系统消息，如管理员的通知
    boolean vote;                   // 是否是管理员发起的投票

    public ChatInfoBean() {
    }

    public ChatInfoBean(Long id) {
        this.id = id;
    }

    public ChatInfoBean(Long id, Integer mid, String icon_url, String nickname, String last_message, Integer unread, Integer top, Integer type, Long last_time) {
        this.id = id;
        this.mid = mid;
        this.icon_url = icon_url;
        this.nickname = nickname;
        this.last_message = last_message;
        this.unread = unread;
        this.top = top;
        this.type = type;
        this.last_time = last_time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getMid() {
        return mid;
    }

    public void setMid(Integer mid) {
        this.mid = mid;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    /**
     * A null count reads as 0, so the sum in queryAllUnread never unboxes null.
     */
    public Integer getUnread() {
        return unread == null ? 0 : unread;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    /**
     * A null type reads as -1, which differs from the field's default of 0.
     */
    public Integer getType() {
        return type == null ? -1 : type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getLast_time() {
        return last_time;
    }

    public void setLast_time(Long last_time) {
        this.last_time = last_time;
    }

    public boolean isGap() {
        return gap;
    }

    // 自定义 类型 为分界线
    public void setGap(boolean gap) {
        this.gap = gap;
    }

    public static ChatInfoBean gap() {
        ChatInfoBean bean = new ChatInfoBean();
        bean.setGap(true);
        return bean;
    }

    public boolean isSystemMsg() {
        return systemMsg;
    }

    public boolean isVote() {
        return vote;
    }

    public static ChatInfoBean msgItem() {
        ChatInfoBean bean = new ChatInfoBean();
        bean.systemMsg = true;
        return bean;
    }

    public static ChatInfoBean voteItem() {
        ChatInfoBean bean = new ChatInfoBean();
        bean.vote = true;
        return bean;
    }

    /**
     * Any positive top counts as pinned; null and 0 do not.
     */
    public boolean isTop() {
        return top != null && top > 0;
    }

    /**
     * 得到项目类型
     * 0 - 聊天项目类型，列表中两个中的任一类项
     * 1 - 两个置顶项目类型中的任一类项
     * 2 - 分界
     * 3 - 系统消息，管理员通知等信息
     * 4 - 投票
     */
    public int getItemType() {
        // The checks run in order, so the flags combine by priority: a pinned bean with gap set is
        // still 1, and a bean with none of the flags is 0.
        return isTop() ? 1 : isGap() ? 2 : isSystemMsg() ? 3 : isVote() ? 4 : 0;
    }

    /**
     * 所有未读消息的数量
     */
    public static int queryAllUnread(ChatInfoBeanDao chatInfoBeanDao, int uid) {
        // Sums the unread counts of every other conversation than the one with uid.
        Query<ChatInfoBean> query = chatInfoBeanDao
                .queryBuilder()
                .where(ChatInfoBeanDao.Properties.Mid.notEq(uid))
                .build();

        // The SQL filter already drops the rows for uid, and the loop repeats that check in Java.
        // Example: rows with mid 5 and 3 unread and mid 7 and 2 unread, with uid 5, give 2.
        List<ChatInfoBean> beans = query.list();

        int sum = 0;
        for (ChatInfoBean bean : beans) {
            if (bean.getMid() != uid) {
                sum += bean.getUnread();
            }
        }
        return sum;
    }

    public static void clearUnread(ChatInfoBeanDao chatInfoBeanDao, int uid) {
        Query<ChatInfoBean> query = chatInfoBeanDao
                .queryBuilder()
                .where(ChatInfoBeanDao.Properties.Mid.eq(uid))
                .build();

        // Every row for uid is reset and written back one update at a time; when there are no
        // rows, nothing is written.
        List<ChatInfoBean> beans = query.list();
        for (ChatInfoBean bean : beans) {
            bean.setUnread(0);
            chatInfoBeanDao.update(bean);
        }
    }

    /**
     * Returns the first row whose mid equals uid, or null when there is none.
     */
    public static ChatInfoBean queryByUid(ChatInfoBeanDao chatInfoBeanDao, int uid) {
        Query<ChatInfoBean> query = chatInfoBeanDao
                .queryBuilder()
                .where(ChatInfoBeanDao.Properties.Mid.eq(uid))
                .build();

        List<ChatInfoBean> beans = query.list();
        for (ChatInfoBean bean : beans) {
            // Only the first result is logged and returned; the loop never reaches a second
            // element.
            Log.v("view", bean.getNickname() + " === " + bean.getUnread());
            return bean;
        }
        return null;
    }

    public static List<ChatInfoBean> queryByMidOrName(ChatInfoBeanDao chatInfoBeanDao, String query) {

        QueryBuilder<ChatInfoBean> qb = chatInfoBeanDao.queryBuilder();    // qb 查询的对象
        // LIKE adds no wildcards here, so the caller must put % into query for a partial match.
        // Without one, this works as an equality test on mid or nickname.
        qb.where(qb.or(ChatInfoBeanDao.Properties.Mid.like(query),
                ChatInfoBeanDao.Properties.Nickname.like(query)));              // 查询条件

        return qb.list();
    }
}
