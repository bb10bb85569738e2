package cyvodor.webschool;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cyvodor.webschool.New.CalendarModel;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AttendanceCalendarView extends LinearLayout
{
	// how many days to show, defaults to six weeks, 42 days
	private static final int DAYS_COUNT = 42;

	// default date format
	private static final String DATE_FORMAT = "MMM yyyy";

	// date format
	private String dateFormat;

	// current displayed month
	private Calendar currentCalendar = Calendar.getInstance();

	Context context;

	// selected month, year number from spinner
	int mnth_selected;
	int year_selected;
	int actual_month;
	// Only past and current months can be picked; the events calendar turns this off.
	boolean pastOnly = true;
	private Calendar selected_Calender = Calendar.getInstance();
	private Date selected_date = new Date();

	// event handling
	private EventHandler eventHandler = null;
	public HashMap<String, CalendarModel> event_array = new HashMap<>();
	private CalendarListener mListener = null;

	String frag_name;

	// internal components
	private LinearLayout header;
	private Spinner mnth;
	private Spinner yr;
	private GridView grid;
	private TextView todayTV;
	private TextView todayTitleTV;
	ArrayList<String> mnth_ar;
	ArrayList<String> year_ar;


	/**
	 * This constructor skips initControl, so the inner views stay null and any later call that
	 * touches them fails.
	 */
	public AttendanceCalendarView(Context context)
	{
		super(context);
	}

	public AttendanceCalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initControl(context, attrs);
	}

	public AttendanceCalendarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initControl(context, attrs);
	}


	/**
	 * Load control xml layout
	 */
	private void initControl(Context context, AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.control_calendar, this);
		this.context = context;
		mnth_ar = new ArrayList<>();
		year_ar = new ArrayList<>();
		// Assigned again here because this runs from the constructor, before other setup, and the
		// map must exist before assignUiElements reads it.
		event_array = new HashMap<>();
		selected_Calender.setTime(selected_date);
		assignUiElements();
		loadDateFormat(attrs);

		assignClickHandlers();
	}

	private void loadDateFormat(AttributeSet attrs)
	{
		// Index 0 is the first attribute in the CalendarViewMonth styleable; it is read as the
		// date format.
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarViewMonth);

		try
		{
			// try to load provided date format, and fallback to default otherwise
			dateFormat = ta.getString(0);
			if (dateFormat == null)
				dateFormat = DATE_FORMAT;
		} finally
		{
			// TypedArray must be recycled once read, so this sits in finally.
			ta.recycle();
		}
	}

	private void assignUiElements()
	{
		// layout is inflated, assign local variables to components
		header = findViewById(R.id.calendar_header);
		mnth = findViewById(R.id.mnth);
		yr = findViewById(R.id.year);

		grid = findViewById(R.id.calendar_grid);

		todayTV = findViewById(R.id.todayTV);
		todayTitleTV = findViewById(R.id.todayTitleTV);

		assignSelectedDate();
	}

	void assignSelectedDate()
	{
		SimpleDateFormat title_date = new SimpleDateFormat("EEEE, dd MMMM");
		String title = title_date.format(selected_date);

		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		String current_date = date.format(selected_date);

		// event_array can be null after updateCalendar() with no argument, hence the guard.
		if (event_array != null && event_array.containsKey(current_date))
		{
			CalendarModel event = event_array.get(current_date);
			// The event type is shown in capitals after the title, and its description goes below.
			todayTitleTV.setText(title + " - " + event.getType().toUpperCase());
			todayTV.setText(event.getDescription());
		}
		else
		{
			todayTitleTV.setText(title);
			todayTV.setText("");
		}
	}

	/**
	 * Whether the month (zero-based) of the year is refused: only past and current months can be
	 * picked, unless pastOnly is off.
	 */
	private boolean refused(int year, int month)
	{
		Calendar now = Calendar.getInstance();
		return pastOnly && (now.get(Calendar.YEAR) < year || now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) < month);
	}

	private void assignClickHandlers()
	{
		// long-pressing a day
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> view, View cell, int position, long id)
			{
				// handle long-press
				if (eventHandler == null)
					return false;

				eventHandler.onDayLongPress((Date) view.getItemAtPosition(position));
				return true;
			}
		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> view, View cell, int position, long id)
			{
				// Cells hold Date objects, so the tapped item becomes the new selection directly,
				// even for a blank cell from a neighbouring month.
				selected_date = (Date) view.getItemAtPosition(position);
				assignSelectedDate();
			}
		});

		yr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// A later year, or this year with a month past the current one, is refused; the
				// spinner then still shows the new year but nothing else changes.
				if (refused(Integer.valueOf(year_ar.get(position)), actual_month))
				{
					Toast.makeText(getContext(), "Only available for past months", Toast.LENGTH_SHORT).show();
					return;
				}
				// The month spinner must have set actual_month first; before that it is 0, so
				// January of the chosen year is shown.
				year_selected = Integer.valueOf(year_ar.get(position));

				currentCalendar.set(year_selected, actual_month, 1);
				selected_Calender.set(year_selected, actual_month, 1);

				updateCalendar(event_array);

				// mListener is called without a null check, so setCalendarListener must run before
				// the spinners can fire.
				mListener.setAdaptor(year_selected, mnth_selected);

			}


			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		mnth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// year_selected comes from the year spinner or settoolbar; position is the
				// zero-based month index; a month after the current one is refused.
				if (refused(year_selected, position))
				{
					Toast.makeText(getContext(), "Only available for past months", Toast.LENGTH_SHORT).show();
					return;
				}
				// mnth_selected is one-based for the listener, while actual_month stays zero-based
				// for Calendar.set.
				mnth_selected = position + 1;
				actual_month = position;
				currentCalendar.set(year_selected, actual_month, 1);
				selected_Calender.set(year_selected, actual_month, 1);

				updateCalendar(event_array);


				mListener.setAdaptor(year_selected, mnth_selected);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

	}


	/**
	 * Display dates correctly in grid
	 */
	public void updateCalendar()
	{
		updateCalendar(null);
	}

	public void updateCalendar(HashMap<String, CalendarModel> events)
	{
		// The passed map replaces the stored one, so the no-argument overload clears all events
		// and later taps show no event text.
		this.event_array = events;

		ArrayList<Date> cells = new ArrayList<>();
		// Working on a clone keeps currentCalendar on the chosen month while the copy is moved
		// backwards and forwards.
		Calendar calendar = (Calendar) currentCalendar.clone();

		// determine the cell for current month's beginning
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting one gives the
		// zero-based column of the 1st in a Sunday-first grid; a month starting on Wednesday lands
		// in cell 3.
		int monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1;

		// move calendar backwards to the beginning of the week
		calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell);


		// fill cells
		while (cells.size() < DAYS_COUNT)
		{
			cells.add(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// update grid
		grid.setAdapter(new CalendarAdapter(getContext(), cells, events));
	}

	public void settoolbar(ArrayList<String> year_ar)
	{
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);

		this.year_ar = year_ar;
		ArrayAdapter<String> yr_ad = new ArrayAdapter<>(context, R.layout.spinner_item, year_ar);
		yr_ad.setDropDownViewResource(R.layout.spinner_drop_item);
		yr.setAdapter(yr_ad);

		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();

		// Month names are appended, so calling settoolbar twice lists each month twice.
		mnth_ar.addAll(Arrays.asList(months));
		ArrayAdapter<String> mnth_ad = new ArrayAdapter<>(context, R.layout.spinner_item, mnth_ar);
		mnth_ad.setDropDownViewResource(R.layout.spinner_drop_item);
		mnth.setAdapter(mnth_ad);

		// set to today's date by default
		int pos = this.year_ar.indexOf(String.valueOf(year));
		// When the current year is missing from the list, the spinner keeps its default position
		// while year_selected still becomes the current year.
		if (pos != -1)
			yr.setSelection(pos);

		mnth.setSelection(month);

		// Set after the selections because spinner callbacks arrive later on the UI thread and
		// then overwrite these values.
		year_selected = year;
		mnth_selected = month + 1;
	}

	/**
	 * Assign event handler to be passed needed events
	 */
	public void setEventHandler(EventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	/**
	 * Assign listener to be told of the selected year and month
	 */
	public void setCalendarListener(CalendarListener mListener)
	{
		this.mListener = mListener;
	}

	/**
	 * This interface defines what events to be reported to
	 * the outside world
	 */
	public interface EventHandler
	{
		void onDayLongPress(Date date);
	}

	public interface CalendarListener
	{
		void setAdaptor(int year, int month);
	}

	/**
	 * Adapter for calendar days
	 */
	private class CalendarAdapter extends ArrayAdapter<Date>
	{
		// days with events
		private HashMap<String, CalendarModel> eventDays = new HashMap<>();
		TextView date_text;

		// for view inflation
		private LayoutInflater inflater;

		public CalendarAdapter(Context context, ArrayList<Date> days, HashMap<String, CalendarModel> eventDays)
		{
			super(context, R.layout.control_calendar_day, days);
			this.eventDays = eventDays;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

			// day in question
			Date date = getItem(position);
			Calendar mCal = Calendar.getInstance();
			mCal.setTime(date);
			int month = mCal.get(Calendar.MONTH);

			String day = format.format(date);

			Log.v("currentdate", day);

			// inflate item if it does not exist yet
			if (convertView == null)
				convertView = inflater.inflate(R.layout.control_calendar_day, parent, false);

			date_text = convertView.findViewById(R.id.date_text);
			// Recycled cell views keep their old background and colour, so both are reset before
			// the new day is drawn.
			date_text.setBackgroundResource(0);
			date_text.setTextColor(Color.WHITE);


			date_text.setText(String.valueOf(mCal.get(Calendar.DATE)));

			// days outside the selected month stay blank
			if (month != selected_Calender.get(Calendar.MONTH))
			{
				date_text.setText("");
				return convertView;
			}

			// Keys are "yyyy-MM-dd" strings, matching the format used in assignSelectedDate; a
			// type other than the five known ones leaves the day uncoloured.
			if (eventDays != null && eventDays.containsKey(day))
			{
				CalendarModel event = eventDays.get(day);

				if (event.getType().equals("leave"))
				{
					date_text.setBackgroundResource(R.drawable.ic_round_orange);
				}
				else if (event.getType().equals("holiday"))
				{
					date_text.setBackgroundResource(R.drawable.ic_round_sky);
				}
				else if (event.getType().equals("absent"))
				{
					date_text.setBackgroundResource(R.drawable.ic_round_red);
				}
				else if (event.getType().equals("present"))
				{
					date_text.setBackgroundResource(R.drawable.ic_round_green);
				}
				else if (event.getType().equals("event"))
				{
					date_text.setBackgroundResource(R.drawable.ic_round_lightgreen);
				}
			}

			return convertView;
		}

	}

	public void Frag_name(String name)
	{
		this.frag_name = name;
	}
}
