// Stand-in for leanback's GuidedStepFragment (not served by any registry): a step showing its
// guidance and a clickable list of its guided actions.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuidedStepFragment extends Fragment {
    private final List<GuidedAction> myActions = new ArrayList<>();
    private final List<TextView[]> myRowTexts = new ArrayList<>();

    /** Shows the step in place of the current one, going back to it on Back. */
    public static int add(FragmentManager fm, GuidedStepFragment fragment) {
        return fm.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("", null, null, null);
    }

    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    public void onGuidedActionClicked(GuidedAction action) {
    }

    public List<GuidedAction> getActions() {
        return myActions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<GuidedAction> actions = new ArrayList<>();
        onCreateActions(actions, savedInstanceState);
        // Actions are read from onCreateActions once, in onCreate; unlike leanback, this stub has
        // no setActions, so later changes never reach the rows.
        myActions.clear();
        myActions.addAll(actions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lays the step out as a plain vertical LinearLayout of guidance texts with one
        // two-TextView row per action, where leanback shows the actions in a scrolling list drawn
        // by its stylists.
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        GuidanceStylist.Guidance guidance = onCreateGuidance(savedInstanceState);
        if (guidance.icon != null) {
            ImageView icon = new ImageView(getActivity());
            icon.setImageDrawable(guidance.icon);
            root.addView(icon);
        }
        root.addView(text(guidance.breadcrumb));
        root.addView(text(guidance.title));
        root.addView(text(guidance.description));
        myRowTexts.clear();
        for (final GuidedAction action : myActions) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.VERTICAL);
            TextView[] texts = {text(null), text(null)};
            row.addView(texts[0]);
            row.addView(texts[1]);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onGuidedActionClicked(action);
                }
            });
            myRowTexts.add(texts);
            root.addView(row);
        }
        return root;
    }

    private TextView text(CharSequence s) {
        TextView view = new TextView(getActivity());
        view.setText(s);
        return view;
    }

    /** Binds the rows' texts, as leanback's list does at its first layout after the step starts. */
    @Override
    public void onResume() {
        super.onResume();
        for (int i = 0; i < myRowTexts.size(); i++) {
            myRowTexts.get(i)[0].setText(myActions.get(i).getTitle());
            myRowTexts.get(i)[1].setText(myActions.get(i).getDescription());
        }
    }
}
