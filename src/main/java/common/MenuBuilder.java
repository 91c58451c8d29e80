package common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixverex.sales.R;

/** Builds a menu of headers and rows in a layout, looking like the main menu. */
public class MenuBuilder {

    private final Activity activity;
    private final LinearLayout layout;
    private final LayoutInflater inflater;

    public MenuBuilder(Activity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
        inflater = activity.getLayoutInflater();
    }

    public void addHeader(int titleId) {
        View view = inflater.inflate(R.layout.menu_header, layout, false);
        TextView textView = view.findViewById(R.id.title);
        textView.setText(activity.getString(titleId).toUpperCase());
        layout.addView(view);
    }

    /** Adds a row; the caller sets its click listener. */
    public View addItem(int titleId, int iconId) {
        View view = inflater.inflate(R.layout.menu_row, layout, false);
        TextView textView = view.findViewById(R.id.title);
        textView.setText(titleId);
        ImageView iconView = view.findViewById(R.id.icon);
        iconView.setImageResource(iconId);
        layout.addView(view);
        return view;
    }

    /** Separates the rows with the main menu's divider. */
    public void build() {
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerDrawable(activity.getDrawable(R.drawable.divider));
    }
}
