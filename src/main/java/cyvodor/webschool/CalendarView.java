package cyvodor.webschool;

import android.content.Context;
import android.util.AttributeSet;

import cyvodor.webschool.New.CalendarModel;
import cyvodor.webschool.Pojo.Date_pojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The events calendar: the attendance calendar with the month's event days and holidays marked, and
 * coming months open as well as past ones.
 */
public class CalendarView extends AttendanceCalendarView {

    public interface CalendarListener extends AttendanceCalendarView.CalendarListener {
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Events lie ahead as well as behind, so coming months stay open here.
        pastOnly = false;
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pastOnly = false;
    }

    /**
     * Days come as dd-MM-yyyy; absent marks a holiday.
     */
    public void updateCalendar(ArrayList<Date_pojo> days) {
        // Keyed by yyyy-MM-dd. A later entry for the same day replaces an earlier one.
        HashMap<String, CalendarModel> marks = new HashMap<>();
        SimpleDateFormat in = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        SimpleDateFormat key = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (days != null) {
            for (Date_pojo day : days) {
                try {
                    // e.g. "05-01-2024" becomes "2024-01-05". A date that doesn't parse is logged
                    // and skipped, and the other days are still marked.
                    String date = key.format(in.parse(day.getDate()));
                    marks.put(date, new CalendarModel(date, day.isHoliday() ? "holiday" : "event", ""));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // A null list still calls through, with an empty map.
        updateCalendar(marks);
    }
}
