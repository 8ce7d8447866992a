/*
 * Robolectric checks of two widgets. The first is ColumnGridLayoutManager, whose span count is
 * measured after laying out a 1600 px RecyclerView under different screen configurations. The
 * second is CustomCheckboxPreference, whose title is inflated from the preference's layout and
 * checked for its line limit before and after binding.
 */
package com.solrorix.embkvani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** The span count of a RecyclerView 1600 px wide with a ColumnGridLayoutManager of 3, once laid out */
    private int spanCountOfWideRecyclerView() {
        // setup() brings the activity to the resumed state, so the content view set below is
        // attached and gets a layout pass.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        // Twelve bound text items give the layout children to place across the spans.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        // At mdpi one dp is one pixel, so the view is 1600 dp wide, wider than the 1200 dp screen
        // width in the qualifiers.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the pending layout, which is when the manager sees its width and may change
        // the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void largeScreenSpanCountFollowsTheViewWidth() {
        // On an xlarge screen the 1600 px width changes the requested 3 spans into 4.
        assertEquals(4, spanCountOfWideRecyclerView());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
    public void normalScreenKeepsTheSpanCount() {
        // At the same width a normal-size screen keeps 3, so the change depends on the screen size
        // qualifier, not on width alone.
        assertEquals(3, spanCountOfWideRecyclerView());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference theme overlay supplies the attributes the preference layout needs in
        // order to inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        FrameLayout parent = new FrameLayout(context);
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), parent, false);
        TextView title = view.findViewById(android.R.id.title);
        // As inflated, before any binding, the title is limited to a single line.
        assertEquals(1, title.getMaxLines());
        // Binding through a test holder is what lifts the title above one line.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertTrue(title.getMaxLines() > 1);
    }
}
