/*
 * Supplies the twelve key cells of the unlock keypad: digit cells inflated from number_cell and a
 * delete icon built in code. Cells carry no item object or id, so a click handler has to work from
 * the position alone. Every cell gets the layout params passed to the constructor, so all cells
 * share one width and height setting.
 */
package com.caldelix.transparentv2.lockscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelix.transparentv2.R;

class KeypadAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    AbsListView.LayoutParams cellLayoutParams;

    public KeypadAdapter(Context context, AbsListView.LayoutParams cellLayoutParams) {
        // Cache the LayoutInflater to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.cellLayoutParams = cellLayoutParams;
    }

    @Override
    public int getCount() {
        // Fixed count; getView maps exactly positions 0 to 11.
        return 12;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            // A recycled convertView may hold another position's key, so every cell is built anew.
            // This shifts to 1-based numbering, so positions 0–8 show digits 1–9, 9 is blank,
            // 10 shows "0" and 11 is the delete icon.
            position += 1;
            // Inflating with a null parent drops the layout root's own layout params, which is why
            // cellLayoutParams is applied below.
            TextView textCell = (TextView) inflater.inflate(R.layout.number_cell, null);
            if (position < 10) {
                textCell.setText(Integer.toString(position));
                convertView = textCell;
            }
            else if (position == 10) {
                textCell.setText(" ");
                convertView = textCell;
            }
            else if (position == 11) {
                textCell.setText("0");
                convertView = textCell;
            }
            else {
                // Reached only for the last position, 11, which becomes 12 after the shift.
                ImageView imageCell = new ImageView(context);
                imageCell.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_input_delete));
                imageCell.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageCell.setPadding(1, 1, 1, 1);
                convertView = imageCell;
            }

            // The same params object is shared by every cell.
            convertView.setLayoutParams(cellLayoutParams);

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and the cell comes back as null.
            convertView = null;
        }
        return convertView;
    }
}
