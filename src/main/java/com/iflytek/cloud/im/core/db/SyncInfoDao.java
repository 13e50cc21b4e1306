package com.iflytek.cloud.im.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.iflytek.cloud.im.core.util.StringUtil;

public class SyncInfoDao {
    private Context context;

    public SyncInfoDao(Context context) {
        this.context = context;
    }

    /**
     * Keeps the highest seqId seen per id. A seqId not above the stored one writes nothing and
     * still returns true.
     */
    public boolean saveSeqId(long seqId, String id) {
        boolean result = true;
        // MAX over no rows yields NULL, which is read back as 0, so 0 here means there is no row
        // for id yet, or a row that holds 0: an insert that the existing row refuses updates it.
        long maxSeqId = getMaxSeqId(id);
        // 没有记录时直接插入
        if (maxSeqId == 0) {
            ContentValues values = new ContentValues();
            values.put("ID", id);
            values.put("SEQ_ID", seqId);
            long rowId = DatabaseHelper.getInstance().insert("local_syncinfo_tb", null, values);
            result = rowId > -1 || updateSeqId(seqId, id);
        } else if (maxSeqId < seqId) {
            result = updateSeqId(seqId, id);
        }
        return result;
    }

    private boolean updateSeqId(long seqId, String id) {
        ContentValues values = new ContentValues();
        values.put("SEQ_ID", seqId);
        long rows = DatabaseHelper.getInstance().update("local_syncinfo_tb", values, "ID=?", new String[]{id});
        return rows > -1;
    }

    public long getMaxSeqId(String id) {
        long seqId = 0;
        String sql = "SELECT MAX(SEQ_ID) FROM local_syncinfo_tb WHERE ID='" + StringUtil.escapeStringForSql(id) + "'";
        Cursor cursor = DatabaseHelper.getInstance().rawQuery(sql);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                seqId = cursor.getLong(0);
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return seqId;
    }

}
