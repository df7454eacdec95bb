/*
 * Empty subclass of the support-library Fragment that adds no members of its own.
 */
package com.alberia.marathon.ui.base;

import android.support.v4.app.Fragment;

public class BaseFrag extends Fragment {
}
