/*
 * Checks that ComparisonAdapter gives each row of a newest-first run list an id equal to that
 * run's place in oldest-first order. The test runs are built with only a timestamp set.
 */
package com.alberia.marathon.adapter;

import static org.junit.Assert.assertEquals;

import com.alberia.marathon.entity.HistoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparisonAdapterTest {

    private static HistoryData run(long timestamp) {
        HistoryData data = new HistoryData(null);
        data.timestamp = timestamp;
        return data;
    }

    /** The list is newest first, the chart oldest first: a row's id is its run's line on the chart. */
    @Test
    public void rowIdIsTheRunsPlaceOnTheChart() {
        // Sorted oldest first, the runs are index 1 (100), index 3 (100), index 2 (200) and index
        // 0 (300), so the ids are 3, 0, 2 and 1. The two runs at 100 keep their list order.
        List<HistoryData> runs = Arrays.asList(run(300), run(100), run(200), run(100));
        ComparisonAdapter adapter = new ComparisonAdapter(RuntimeEnvironment.getApplication(), runs);
        assertEquals(3, adapter.getItemId(0));
        assertEquals(0, adapter.getItemId(1));
        assertEquals(2, adapter.getItemId(2));
        assertEquals(1, adapter.getItemId(3));
    }
}
