package com.alberia.marathon.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberia.marathon.entity.SportData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.db.sqlite.WhereBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBUtilTest {

    /** A run cached while offline is found again by the "inuse = 0" query, updated in place, and deleted by timestamp. */
    @Test
    public void cachedRunIsKeptFoundAndDeleted() throws Exception {
        SportData run = new SportData();
        run.timestamp = 1700000000000L;
        run.distance = 5.2f;
        run.time = 1800;
        run.inuse = 0;
        DBUtil.getDbManager().saveOrUpdate(run);
        run.time = 1900;
        DBUtil.getDbManager().saveOrUpdate(run);

        List<SportData> cached = DBUtil.getDbManager().selector(SportData.class)
                .where(WhereBuilder.b("inuse", "=", 0)).findAll();
        assertEquals(1, cached.size());
        assertEquals(1700000000000L, cached.get(0).timestamp);
        assertEquals(5.2f, cached.get(0).distance, 0.001f);
        assertEquals(1900, cached.get(0).time);

        assertEquals(1, DBUtil.getDbManager().delete(SportData.class, WhereBuilder.b("timestamp", "=", run.timestamp)));
        List<SportData> left = DBUtil.getDbManager().selector(SportData.class).findAll();
        assertTrue(left == null || left.isEmpty());
    }
}
