/*
 * A static page of the run-type pager in RunReadyAct that only inflates the aerobic layout. It
 * sits at index 0, and selecting it sets Constants.SPORT_IS_INTERNEL to false.
 */
package com.alberia.marathon.ui.run;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseFrag;

public class RunModel1Frag extends BaseFrag {

    public static RunModel1Frag newInstance() {
        return new RunModel1Frag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, layout parameters on the XML root are not applied against the
        // container.
        return inflater.inflate(R.layout.fragment_run_type_aerobic, null);
    }
}
