/*
 * Binds two rows of SelectAdapter by hand and checks each row's name text, selection mark and
 * divider. The choice is given to the adapter by value through setSelect before binding. Each
 * holder is created and bound by direct calls rather than by a layout pass.
 */
package com.alberia.marathon.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.entity.SelectEntity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs under a plain Application rather than the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectAdapterTest {

    /** Only the current choice carries the mark, and the last row has no divider under it. */
    @Test
    public void currentChoiceIsMarked() {
        Application app = RuntimeEnvironment.getApplication();
        SelectAdapter adapter = new SelectAdapter(app, Arrays.asList(
                new SelectEntity("男", "1"), new SelectEntity("女", "2")));
        // Selects by the entity's second value, so the second row is the current one.
        adapter.setSelect("2");
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));

        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        // Each row gets its own holder, so binding the second row does not overwrite the first
        // one's views.
        RecyclerView.ViewHolder last = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(last, 1);

        assertEquals("男", ((TextView) first.itemView.findViewById(R.id.tv_name)).getText().toString());
        // The first row is not the choice, so its mark is hidden and its divider shown.
        assertEquals(View.GONE, first.itemView.findViewById(R.id.iv_icon).getVisibility());
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.line).getVisibility());
        assertEquals(View.VISIBLE, last.itemView.findViewById(R.id.iv_icon).getVisibility());
        assertEquals(View.GONE, last.itemView.findViewById(R.id.line).getVisibility());
    }
}
