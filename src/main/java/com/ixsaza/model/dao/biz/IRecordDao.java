/*
 * Declares the record table's operations: existence lookups by path or by name, listing, bulk and
 * single inserts, reloading, updating, counting, clearing and deleting a record.
 */
package com.ixsaza.model.dao.biz;

import com.ixsaza.model.Record;

import java.util.ArrayList;

public interface IRecordDao {

    boolean isRecordExist(String path);

    boolean isRecordNameExist(String name);

    ArrayList<Record> getRecords();

    boolean reloadRecords(ArrayList<Record> records);

    boolean insertRecords(ArrayList<Record> records);

    long insertRecord(Record record);

    int updateRecord(Record record);

    int getRecordsCount();

    int clearRecords();

    int deleteRecord(Record record);
}
