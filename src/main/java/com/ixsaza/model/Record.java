/*
 * Plain public fields with no logic; whatever reads or writes that table copies values into them
 * directly.
 */
package com.ixsaza.model;

/** A row of the record table. */
public class Record {
    public long id;
    public String path;
    public String name;
    public String md5;
    public long size;
    public long createdTime;
    public int width;
    public int height;
    public long duration;
    public String thumbPath;
    public int oolaId;
    public String youkuId;
    public int youkuOolaId;
}
