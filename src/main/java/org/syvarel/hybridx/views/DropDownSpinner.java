/*
 * Action-bar spinner that listens to its own selections and restyles the selected item's view each
 * time: one centered line, a smaller down arrow at the end, and the theme's foreground color.
 * After restyling, it passes the adapter position to one optional OnPositionSelectedListener. The
 * constructor registers the spinner itself as its OnItemSelectedListener, so a caller that sets
 * another item-selected listener replaces both the restyling and the forwarding.
 */
package org.syvarel.hybridx.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import org.syvarel.hybridx.R;

/**
 * <pre>
 *     desc   : Custom Spinner.
 * </pre>
 */
public class DropDownSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    /**
     * Called after the restyling is done, with the adapter position of the new selection.
     */
    public interface OnPositionSelectedListener{
        void onPositionSelected(int position);
    }

    private OnPositionSelectedListener listener = null;

    /**
     * Kept from the constructor so the theme attribute can be resolved when an item is selected.
     */
    private Context context;

    public DropDownSpinner(Context context) {
        super(context);
        this.context = context;

        setBackgroundResource(R.drawable.action_bar_dropdown_background);
        setPopupBackgroundResource(R.drawable.action_bar_dropdown_popup_background);

        setOnItemSelectedListener(this);
        setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setGravity(Gravity.CENTER);
    }



    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        Log.d("DropDownView", "onItemSelected() position = "  + position);
        // The cast requires the adapter's selected item view to be a TextView.
        TextView textView = (TextView) view;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // The span covers only the last character, the arrow: for "Home" the text becomes "Home
        // ▼", its length is 6, and the span runs from 5 to 6, so the arrow is drawn at 60% of
        // 16sp.
        String text = textView.getText() + " ▼"; //add a down arrow
        int textLength = text.length();
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new RelativeSizeSpan(0.6f), textLength-1, textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);

        TypedValue typedValue = new TypedValue();
        // Passing true makes the theme follow references, so resourceId names the color resource
        // that the attribute points at.
        context.getTheme().resolveAttribute(R.attr.ActionBarCustomViewForegroundColor, typedValue, true);
        int color = getResources().getColor(typedValue.resourceId);
        textView.setTextColor(color);


        textView.setLines(1); // Limit to single line.
        textView.setMaxEms(9); // Max number of ems per line.
        textView.setGravity(Gravity.CENTER);
        // A label wider than nine ems is cut in the middle, so its start and the trailing arrow
        // stay visible.
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This replaces the CENTER gravity set above, so the view ends up with CENTER_VERTICAL
        // only.
        textView.setGravity(Gravity.CENTER_VERTICAL);

        // The listener is optional; without one, a selection only restyles the view.
        if (null != listener){
            listener.onPositionSelected(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    public void setListener(OnPositionSelectedListener listener) {
        this.listener = listener;
    }
}
