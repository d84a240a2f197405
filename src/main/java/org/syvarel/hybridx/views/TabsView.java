/*
 * Horizontal RadioGroup of TabButtons used as a tab bar. Tabs are added in order, and the group
 * listens to its own checked changes. It reports the checked child's index, not its view id, to
 * one optional OnTabSelectedListener. selectTab checks a tab by index; when that changes the
 * checked button, the same callback path notifies the listener.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import org.syvarel.hybridx.R;

/**
 * <pre>
 *     desc   : Tab bar view.
 * </pre>
 */
public class TabsView extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    public interface OnTabSelectedListener{
        void onTabSelected(int position);
    }

    /**
     * Tab styled from theme attributes for the text color and the item background; a transparent
     * button drawable hides the radio circle so only the text and background show.
     */
    public static class TabButton extends AppCompatRadioButton {

        public TabButton(Context context) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            setButtonDrawable(android.R.color.transparent);
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, typedValue, true);
            int color = context.getResources().getColor(typedValue.resourceId);
            setTextColor(color);

            context.getTheme().resolveAttribute(R.attr.ActionBarTabItemBackgroundDrawable, typedValue, true);
            setBackgroundResource(typedValue.resourceId);

            setGravity(Gravity.CENTER);
            // setPadding takes raw pixels, so these values do not scale with screen density.
            setPadding(15, 0, 15, 0);
        }
    }

    private OnTabSelectedListener listener = null;

    public TabsView(Context context) {
        super(context);
        setPadding(10, 0, 10, 0);

        setOrientation(HORIZONTAL);
        setOnCheckedChangeListener(this);
        setGravity(Gravity.CENTER_HORIZONTAL);

    }

    public void addTab(TabButton tab){
        // Each tab fills the bar's height and wraps its text width, and the order of adding sets
        // its index.
        super.addView(tab, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        Log.d("TabsView", "onCheckedChanged id="  + id);
        if (null != listener){
            // The id is mapped back to the child's position, so for example the third tab added is
            // reported as 2.
            TabButton checked = radioGroup.findViewById(id);
            int index = radioGroup.indexOfChild(checked);
            listener.onTabSelected(index);
        }
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void selectTab(int index){
        // getChildAt returns null for an index out of range, and the check below then ignores the
        // call.
        AppCompatRadioButton button = (TabButton) this.getChildAt(index);
        if ( null != button) {
            button.setChecked(true);
        }
    }
}
