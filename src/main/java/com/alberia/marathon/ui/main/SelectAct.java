/*
 * Shows a single-choice list whose options depend on the type extra, then returns the tapped
 * option to the caller. onCreate reads the title, select and type extras. loadType fills the list
 * and attaches the adapter. The click callback sends the chosen SelectEntity back under the entity
 * extra and finishes.
 */
package com.alberia.marathon.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alberia.marathon.R;
import com.alberia.marathon.adapter.SelectAdapter;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.view.TopbarView;

import java.util.ArrayList;
import java.util.List;

public class SelectAct extends BaseAct {

    /**
     * 0x6e is 110, so the three type codes run 110, 111 and 112.
     */
    public static final int TYPE_SEX = 0x6e;
    public static final int TYPE_DATA = 111;
    public static final int TYPE_MAP = 112;

    private RecyclerView rvData;
    private SelectAdapter adapter;
    private List<SelectEntity> datas = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select);

        // topbarView is an inherited field, not one declared here.
        topbarView = (TopbarView) findViewById(R.id.topbar);
        rvData = (RecyclerView) findViewById(R.id.rv_index);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvData.setLayoutManager(layoutManager);

        String title = getIntent().getStringExtra("title");
        topbarView.setTitle(title);
        String select = getIntent().getStringExtra("select");
        // A missing type extra falls back to TYPE_SEX. select is null when the caller sends no
        // select extra.
        loadType(getIntent().getIntExtra("type", TYPE_SEX), select);
    }

    private void loadType(int type, String select) {
        // Each entry pairs a display label with a string value. An unrecognised type adds nothing
        // and leaves the list empty.
        if (type == TYPE_SEX){
            datas.add(new SelectEntity(getString(R.string.male), "1"));
            datas.add(new SelectEntity(getString(R.string.female), "2"));
        }else if (type == TYPE_DATA){
            datas.add(new SelectEntity(getString(R.string.data_item_1), "0.5"));
            datas.add(new SelectEntity(getString(R.string.data_item_2), "1"));
            datas.add(new SelectEntity(getString(R.string.data_item_3), "2"));
            datas.add(new SelectEntity(getString(R.string.data_item_4), "5"));
            datas.add(new SelectEntity(getString(R.string.data_item_5), "111"));
        }else if (type == TYPE_MAP){
            datas.add(new SelectEntity(getString(R.string.map_item_1), "1"));
            datas.add(new SelectEntity(getString(R.string.map_item_2), "2"));
        }
        adapter = new SelectAdapter(this, datas);
        adapter.setSelectImp(new SelectAdapter.SelectImp() {
            @Override
            public void itemClick(SelectEntity entity) {
                Intent intent = new Intent();
                intent.putExtra("entity", entity);
                // The result code is 1, not RESULT_OK, so callers must test for 1 in
                // onActivityResult.
                setResult(1, intent);
                finish();
            }
        });
        rvData.setAdapter(adapter);
        // The caller's current value is handed to the adapter only after the adapter is attached
        // to the list.
        adapter.setSelect(select);
    }
}
