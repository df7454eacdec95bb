/*
 * Builds a NavButton on a plain Application, gives it a title and two icons through init, and
 * checks that toggling its selected state switches the title between two colour resources.
 */
package com.alberia.marathon.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.alberia.marathon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavButtonTest {

    /** A bottom tab shows its title, in the theme colour while selected and black otherwise. */
    @Test
    public void selectedTabTakesTheThemeColour() {
        Application app = RuntimeEnvironment.getApplication();
        NavButton tab = new NavButton(app);
        // The drawables and Object.class only satisfy init's signature here; the test reads
        // nothing but the title's text and colour.
        tab.init("首页", R.drawable.shouye2, R.drawable.shouye1, Object.class);
        TextView title = tab.findViewById(R.id.tv_item);
        assertEquals("首页", title.getText().toString());

        tab.setSelected(true);
        // getColor resolves each resource to the same int form that getCurrentTextColor returns.
        assertEquals(app.getResources().getColor(R.color.main_theme_color), title.getCurrentTextColor());
        tab.setSelected(false);
        assertEquals(app.getResources().getColor(R.color.default_text_color_black), title.getCurrentTextColor());
    }
}
