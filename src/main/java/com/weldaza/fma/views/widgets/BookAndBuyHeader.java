/*
 * Shows the name and formatted start time of a class, an appointment or an enrollment in one
 * header. The constructor does not inflate, so inflate must run before any init method; each init
 * method feeds the same show method.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.points6.R;
import com.mindbodyonline.domain.ClassTypeObject;

// Name and start time of what is being booked
public class BookAndBuyHeader extends LinearLayout {

    private TextView nameText;
    private TextView timeText;

    public BookAndBuyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until this runs, nameText and timeText are null and the init methods would fail.
     */
    public void inflate() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_book_and_buy_header, this, true);
        nameText = findViewById(R.id.text_header_name);
        timeText = findViewById(R.id.text_header_time);
    }

    public void initWithClass(ClassTypeObject classTypeObject) {
        show(classTypeObject.getName(), classTypeObject.getStartTime());
    }

    public void initWithAppointment(Appointment appointment) {
        show(appointment.getName(), appointment.getStartTime());
    }

    public void initWithEnrollment(ClassSchedule classSchedule) {
        show(classSchedule.getName(), classSchedule.getStartTime());
    }

    private void show(String name, long startTime) {
        nameText.setText(name);
        // startTime is in milliseconds; the flags give an abbreviated weekday, date and time in
        // the device's locale.
        timeText.setText(DateUtils.formatDateTime(getContext(), startTime, DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
    }
}
