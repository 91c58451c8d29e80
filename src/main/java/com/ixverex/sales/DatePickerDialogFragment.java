package com.ixverex.sales;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/** Dialog that picks a date for a text field. */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Static and shared by every instance. The caller must set it before showing the dialog, and
     * the chosen date is written into whichever field it holds then.
     */
    public static TextView dateField;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start from the date in the field, or from today.
        String text = dateField.getText().toString();
        Date startDate;
        // An empty or unparseable field starts the picker at today.
        if (text.length() == 0) {
            startDate = new Date();
        } else {
            try {
                startDate = AppUtils.dateFormat.parse(text);
            } catch (ParseException ignored) {
                startDate = new Date();
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        int year = c.get(Calendar.YEAR);
        // Calendar months are zero-based, which is the same numbering DatePickerDialog takes and
        // returns.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Returns an instance of DatePickerDialog.
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Write the chosen date into the field.
        Calendar c = Calendar.getInstance();
        // Only the date part is set here; the time of day stays at the current time, and the
        // output format decides what is shown.
        c.set(year, month, day);
        Date date = c.getTime();
        String dateStr = AppUtils.dateFormat.format(date);
        dateField.setText(dateStr);
    }

}
