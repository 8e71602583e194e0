/*
 * Setters store an optional initial date, bounds and listener and return this for chaining, and
 * show() reads them when it builds the dialog. show() prefills the fields from the initial date
 * and wires the confirm button, which parses the input with readDate, then checks it against the
 * bounds with compare. A bad or out-of-range date only shows a toast and leaves the dialog open; a
 * good one dismisses it before the listener is called.
 */
package ir.selterex.beyteshekasteh.persianDate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ir.selterex.beyteshekasteh.R;

import java.util.Arrays;

/**
 * A dialog in which the user types a Jalali day, month and year. Only a real date between the
 * minimum and maximum dates is accepted and handed to the listener.
 */
public class CustomJalaliDatePicker {

    public interface OnDateSetListener {
        void onDateSet(JalaliDate selectedDate);
    }

    private final Context context;
    /**
     * Null leaves the three fields empty.
     */
    private JalaliDate initialDate;
    /**
     * A null bound is not checked and prints as empty text in the range message.
     */
    private JalaliDate minDate;
    private JalaliDate maxDate;
    private OnDateSetListener listener;

    public CustomJalaliDatePicker(Context context) {
        this.context = context;
    }

    public CustomJalaliDatePicker setInitialDate(JalaliDate date) {
        this.initialDate = date;
        return this;
    }

    public CustomJalaliDatePicker setMinDate(JalaliDate date) {
        this.minDate = date;
        return this;
    }

    public CustomJalaliDatePicker setMaxDate(JalaliDate date) {
        this.maxDate = date;
        return this;
    }

    public CustomJalaliDatePicker setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_jalali_date_picker, null);
        EditText etDay = view.findViewById(R.id.et_jalali_day);
        EditText etMonth = view.findViewById(R.id.et_jalali_month);
        EditText etYear = view.findViewById(R.id.et_jalali_year);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        if (initialDate != null) {
            etDay.setText(String.valueOf(initialDate.day));
            etMonth.setText(String.valueOf(initialDate.month));
            etYear.setText(String.valueOf(initialDate.year));
        }

        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        btnConfirm.setOnClickListener(v -> {
            // The dialog stays open on any rejected input so the user can correct it.
            JalaliDate date = readDate(etYear, etMonth, etDay);
            if (date == null) {
                Toast.makeText(context, "تاریخ وارد شده نادرست است!", Toast.LENGTH_SHORT).show();
            } else if ((minDate != null && compare(date, minDate) < 0) || (maxDate != null && compare(date, maxDate) > 0)) {
                Toast.makeText(context, "تاریخ باید بین "
                        + (minDate == null ? "" : minDate.getFormatedDate()) + " و "
                        + (maxDate == null ? "" : maxDate.getFormatedDate()) + " باشد!", Toast.LENGTH_LONG).show();
            } else {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDateSet(date);
                }
            }
        });
        dialog.show();
    }

    /**
     * A date is real when it survives the trip to the Gregorian calendar and back, which rules out
     * 31 in the second half of the year and 30 Esfand in a common year.
     */
    private static JalaliDate readDate(EditText etYear, EditText etMonth, EditText etDay) {
        try {
            int year = Integer.parseInt(etYear.getText().toString().trim());
            int month = Integer.parseInt(etMonth.getText().toString().trim());
            int day = Integer.parseInt(etDay.getText().toString().trim());
            // Early check that keeps clearly bad months and days away from the converter.
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                return null;
            }
            int[] g = JalaliConverter.jalaliToGregorian(year, month, day);
            // Example: 1403/07/31 gives the same day count as 1403/08/01 in jalaliToGregorian, so
            // the round trip returns month 8, day 1 and the date is rejected.
            if (!Arrays.equals(JalaliConverter.gregorianToJalali(g[0], g[1], g[2]), new int[]{year, month, day})) {
                return null;
            }
            return new JalaliDate(year, month, day);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Orders by year, then month, then day; e.g. 1402/12/29 against 1403/01/01 is decided by the
     * year and is negative.
     */
    private static int compare(JalaliDate a, JalaliDate b) {
        if (a.year != b.year) return Integer.compare(a.year, b.year);
        if (a.month != b.month) return Integer.compare(a.month, b.month);
        return Integer.compare(a.day, b.day);
    }
}
