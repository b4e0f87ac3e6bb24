/*
 * Shows the four ways of opening the control center as a grid of text cells and stores the tapped
 * one as the mode. The adapter reads the stored mode on every getView, so notifyDataSetChanged
 * after a tap repaints the highlight. The same tap shows or hides the move switch and rebuilds the
 * overlay window for the new mode. The switch's visibility is set both when it is handed in and
 * after each tap, so setMoveSwitch may come at any time.
 */
package com.dalvodor.control.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvodor.control.util.ControlModeHelper;
import com.dalvodor.launcher.R;
import com.dalvodor.manager.ui.SettingRowSwitch;

/**
 * The ways to open the control center, one cell per mode of ControlModeHelper; the stored mode is
 * highlighted and a tap stores another. The move switch is shown only for the float button.
 */
public class FloatGridView extends GridView implements AdapterView.OnItemClickListener {

    /**
     * Ordered by mode number: each name's index is the value ControlModeHelper stores, so a cell's
     * position is its mode, and index 3 is the float button.
     */
    private static final int[] MODE_NAMES = {
            R.string.cc_mode_bottom_left,
            R.string.cc_mode_bottom_middle,
            R.string.cc_mode_bottom_right,
            R.string.cc_mode_float_button
    };

    private SettingRowSwitch moveSwitch;
    private ModeAdapter adapter;

    public FloatGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ModeAdapter();
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    public void setMoveSwitch(SettingRowSwitch moveSwitch) {
        this.moveSwitch = moveSwitch;
        updateMoveSwitch();
    }

    private void updateMoveSwitch() {
        // Null until setMoveSwitch is called, so taps before that have no switch to update.
        if (moveSwitch != null) {
            boolean floatButton = ControlModeHelper.getMode(getContext()) == ControlModeHelper.MODE_FLOAT_BUTTON;
            moveSwitch.setVisibility(floatButton ? VISIBLE : GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ControlModeHelper.setMode(getContext(), position);
        adapter.notifyDataSetChanged();
        updateMoveSwitch();
        // Rebuilds the overlay with quiet false, so where the window cannot be added the
        // permissions screen is opened.
        ControlModeHelper.refreshFloatWindow(getContext(), false);
    }

    private class ModeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return MODE_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(MODE_NAMES[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are always TextViews made here, so the cast holds. Only new cells get
            // padding, gravity and size; text and colours are set every time, since a recycled
            // cell may have shown another mode.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(getContext());
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                        getResources().getDisplayMetrics());
                cell.setPadding(padding, padding, padding, padding);
                cell.setGravity(Gravity.CENTER);
                cell.setMinLines(2);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            cell.setText(MODE_NAMES[position]);
            // The stored mode is read for each cell, so after a tap every visible cell is
            // recoloured.
            boolean selected = ControlModeHelper.getMode(getContext()) == position;
            cell.setBackgroundColor(selected ? Color.parseColor("#303030") : Color.parseColor("#EEEEEE"));
            cell.setTextColor(selected ? Color.WHITE : Color.parseColor("#212121"));
            return cell;
        }
    }
}
