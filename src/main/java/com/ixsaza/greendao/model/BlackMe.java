/*
 * Entity with an id and a mid, plus static helpers that check for and delete rows by id through
 * the given BlackMeDao.
 */
package com.ixsaza.greendao.model;

import java.util.List;

public class BlackMe {
    private Long id;
    private Integer mid; // 屏蔽此玩家的玩家

    public BlackMe() {
    }

    public BlackMe(Long id) {
        this.id = id;
    }

    public BlackMe(Long id, Integer mid) {
        this.id = id;
        this.mid = mid;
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

    /**
     * Compares fmid with the id column, not mid, and returns true when at least one row matches.
     */
    public static boolean isHave(BlackMeDao blackMeDao, int fmid) {
        List<BlackMe> list = blackMeDao.queryBuilder().where(BlackMeDao.Properties.Id.eq(fmid)).list();
        return list.size() > 0;
    }

    /**
     * Deletes every matching row one at a time; when nothing matches, nothing is deleted.
     */
    public static void delete(BlackMeDao blackMeDao, int id) {
        List<BlackMe> list = blackMeDao.queryBuilder().where(BlackMeDao.Properties.Id.eq(id)).list();
        for (BlackMe blackMe : list) {
            blackMeDao.delete(blackMe);
        }
    }
}
