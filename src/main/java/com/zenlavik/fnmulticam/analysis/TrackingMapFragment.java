/*
 * Shows one day's recorded GPS track on a map and offers a calendar dialog for switching to
 * another day. show passes in a map from yyyy-MM-dd date strings to location lists, plus the track
 * source, track name and starting date. onCreate starts an asynchronous file listing and seeds
 * CalendarSelection from that date. onCreateView builds the map and the calendar button, and
 * onFileListLoaded groups the listed files by day for the markers. Date strings are the shared key
 * across locationsByDate, pointsByDate and selectedDate, so every conversion uses the same pattern
 * and default locale.
 */
package com.zenlavik.fnmulticam.analysis;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.analysis.FNCalendar.CalendarView;
import com.zenlavik.analysis.FNCalendar.listener.MonthChangeListener;
import com.zenlavik.analysis.FNCalendar.model.CalendarDay;
import com.zenlavik.analysis.FNCalendar.model.CalendarSelection;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.folder.FolderMapView;
import com.zenlavik.fnmulticam.folder.FolderMapView.FolderMapReadyListener;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.fnmulticam.widget.MessageDialog.DialogButtonListener;
import app.device.ViewScaler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class TrackingMapFragment extends BaseFragment
{
	private ViewScaler screenAdapter;
	private String trackName;
	private FileManager gpsManager;
	/**
	 * show assigns the caller's map here, replacing this empty one; keys must be yyyy-MM-dd
	 * strings or no lookup by selectedDate matches.
	 */
	private HashMap<String, ArrayList<Location>> locationsByDate = new HashMap<String, ArrayList<Location>>();
	/**
	 * Filled by onFileListLoaded, keyed by the local day of each file's timestamp, in the same
	 * format as locationsByDate.
	 */
	private HashMap<String, ArrayList<FileInfo>> pointsByDate = new HashMap<String, ArrayList<FileInfo>>();
	/**
	 * Epoch milliseconds of each date key, sorted ascending in onCreateView.
	 */
	private ArrayList<Long> dateMillis = new ArrayList<Long>();
	private FolderMapView mapView;
	private String selectedDate;
	private CameraDevice trackSource;
	private View rootView;
	private Calendar calendar;

	/**
	 * Returns the midnight, in the default time zone, of the day named by date, so it is the
	 * inverse of formatDate for keys of this form.
	 */
	private long parseDateMillis(String date, SimpleDateFormat sf)
	{
		Date when = null;

		try
		{
			when = sf.parse(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return when.getTime();
	}

	/**
	 * Any two instants on the same local calendar day give the same key, which is how files and
	 * locations are matched to days.
	 */
	private String formatDate(long millis)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return formatter.format(new Date(millis));
	}

	/**
	 * Fields are set on the new instance before navigation so they are in place when onCreate and
	 * onCreateView run; selectedDate must follow the yyyy-MM-dd pattern because onCreate parses
	 * it.
	 */
	public static void show(boolean withAnimation, Context context, HashMap<String, ArrayList<Location>> locations, CameraDevice source, String trackName, String selectedDate)
	{
		TrackingMapFragment fragment = new TrackingMapFragment();
		fragment.locationsByDate = locations;
		fragment.trackSource = source;
		fragment.trackName = trackName;
		fragment.selectedDate = selectedDate;
		FragmentNavigator.show(fragment, true);
	}

	/**
	 * The title always changes to date. selectedDate, the track, the centre and the markers change
	 * only when that day has locations and a map exists. A day with no locations leaves the
	 * previous track on screen without a message.
	 */
	private void showTrack(String date)
	{
		getActionBar().setTitle("Tracking Map" + "  " + date);
		ArrayList<Location> points = locationsByDate.get(date);

		if (points != null && points.size() != 0)
		{
			if (mapView != null)
			{
				selectedDate = date;
				mapView.setTrack(points);
				// The map is centred on the first recorded location of the day.
				mapView.centerOn(points.get(0).getLatitude(), points.get(0).getLongitude());
				mapView.setMarkers(pointsByDate.get(selectedDate), points);
			}
			else
			{
				showMessage("No GPS Data...");
			}
		}
	}

	/**
	 * Markers are drawn against the selected day's locations, so file markers and the track both
	 * refer to the same day.
	 */
	private void showPoints(ArrayList<FileInfo> points)
	{
		if (mapView != null && points != null)
		{
			mapView.setMarkers(points, locationsByDate.get(selectedDate));

		}
	}

	private void showMessage(String message)
	{
		final MessageDialog dialog = new MessageDialog(getActivity());
		dialog.setTitle(getString(StringRes.fn_dialog_title));
		dialog.setMessage(message);
		dialog.setCancelable(false);
		// The OK listener has an empty body; the dialog serves only as a notice.
		dialog.setPositiveButton(getString(StringRes.fn_btn_ok), new DialogButtonListener()
		{

			@Override
			public void onClick(MessageDialog dg, int whichButton)
			{

			}
		}, true);
		dialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(LayoutRes.mc_fragment_analysis_map, container, false);
		// screenAdapter is built in onCreate, which the fragment lifecycle runs before this
		// method.
		screenAdapter.scaleViewTree(rootView);

		for (Entry<String, ArrayList<Location>> pair : locationsByDate.entrySet())
		{
			long time = parseDateMillis(pair.getKey(), new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
			dateMillis.add(Long.valueOf(time));
		}

		// Sorting yields the recorded days in chronological order.
		Collections.sort(dateMillis);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setCoverMode(false);
		getActionBar().reset();
		getActionBar().setTitle("Tracking Map" + "  " + selectedDate);
		getActionBar().setRightButton(DrawableRes.mc_analysis_btn_calendar, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final MessageDialog dialog = new MessageDialog(getActivity());
				dialog.setTitle("Date");
				dialog.setCancelable(false);
				View bodyView = LayoutInflater.from(getActivity()).inflate(LayoutRes.mc_dialog_calendar, null);
				dialog.setView(bodyView);

				final CalendarView calendarView = (CalendarView) bodyView.findViewById(IdRes.calendarView);
				final TextView dateTextView = (TextView) bodyView.findViewById(IdRes.calendarNowDate);
				calendarView.setIndicatorsVisibility(true);
				// Keeps the header text in step with the month the calendar is showing.
				calendarView.setOnMonthChangedListener(new MonthChangeListener()
				{

					@Override
					public void onMonthChanged(Date date)
					{
						String temp = new SimpleDateFormat("yyy MMMM").format(date);
						dateTextView.setText(temp);
					}

				});
				dateTextView.setText(new SimpleDateFormat("yyyy MMMM").format(calendarView.getDateSelected()));

				// Mark every day that has recorded locations
				Set<CalendarDay> markDayList = new HashSet<CalendarDay>();

				// Only days holding at least one location are highlighted, so empty entries in the
				// map do not mark a day.
				for (Entry<String, ArrayList<Location>> pair : locationsByDate.entrySet())
				{
					ArrayList<Location> points = new ArrayList<Location>();
					points = pair.getValue();
					if (points.size() != 0)
					{
						long time=parseDateMillis(pair.getKey(), new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));
						CalendarDay day = CalendarDay.fromDate(new Date(time));
						// The month read from fromDate is shifted by one before the day is rebuilt
						// with CalendarDay.of.
						markDayList.add(CalendarDay.of(day.getYear(), day.getMonth()+1, day.getDay()));
					}
				}

				calendarView.setHighlightedDates(markDayList);

				dialog.setPositiveButton(getString(StringRes.fn_dialog_text_add_change_btn_ok), new DialogButtonListener()
				{
					@Override
					public void onClick(MessageDialog dg, int whichButton)
					{
						// Copies the chosen day into the static CalendarSelection fields, as
						// onCreate does for the starting date; Calendar.MONTH is zero-based. The
						// choice is then turned into a yyyy-MM-dd key for showTrack.
						calendar.setTime(calendarView.getDateSelected());
						CalendarSelection.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
						CalendarSelection.month = calendar.get(Calendar.MONTH);
						CalendarSelection.year = calendar.get(Calendar.YEAR);
						String selectStr = formatDate(calendarView.getDateSelected().getTime());
						showTrack(selectStr);
					}
				}, true);

				dialog.setNegativeButton(getString(StringRes.fn_dialog_text_add_change_btn_cancel), null, true);
				dialog.show();
			}
		});

		// When maps are disabled, mapView stays null, so showTrack shows the "No GPS Data" message
		// instead of drawing.
		if (AppConfig.mapEnabled)
		{
			mapView = new FolderMapView(getContext());
			mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			((RelativeLayout) rootView).addView(mapView);

			if (mapView != null)
			{
				mapView.setOnMapReadyListener(new FolderMapReadyListener()
				{
					@Override
					public void onMapReady(FolderMapView mapView)
					{
						// Draws the starting day once the map is usable. pointsByDate may still be
						// empty if the file listing has not returned yet; onFileListLoaded redraws
						// the markers when it arrives.
						ArrayList<Location> locations = locationsByDate.get(selectedDate);

						if (locations != null && locations.size() != 0)
						{
							mapView.setMarkers(pointsByDate.get(selectedDate), locations);
							TrackingMapFragment.this.mapView.setTrack(locations);
							TrackingMapFragment.this.mapView.centerOn(locations.get(0).getLatitude(), locations.get(0).getLongitude());
						}
						else
						{
							showMessage("No GPS Data...");
						}
					}
				});
			}

		}

		return rootView;
	}

	@Override
	public void onFileListLoaded(boolean success, ArrayList<FileInfo> infoList)
	{
		// A failed listing keeps the previous groups. A successful but empty listing clears them
		// and does not redraw.
		if (success)
		{
			pointsByDate.clear();

			if (infoList.size() != 0)
			{
				for (int i = 0; i < infoList.size(); i++)
				{
					FileInfo fileInfo = infoList.get(i);
					// Two files stamped on the same local day get the same key and end up in one
					// list.
					String date = formatDate(infoList.get(i).timestamp);
					ArrayList<FileInfo> infoListForDate = pointsByDate.get(date);

					if (infoListForDate == null)
					{
						infoListForDate = new ArrayList<FileInfo>();
						infoListForDate.add(fileInfo);
						pointsByDate.put(date, infoListForDate);
					}
					else
					{
						infoListForDate.add(fileInfo);
					}
				}

				// Only the currently selected day's markers are redrawn.
				showPoints(pointsByDate.get(selectedDate));
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Built here so that onCreateView can scale the inflated view tree.
		screenAdapter = new ViewScaler(getActivity(), 1080, 1920, 0);
		gpsManager = FileManager.getInstance();
		// Starts an asynchronous listing of the track's files; onFileListLoaded handles a
		// listing's result.
		gpsManager.listFilesAsync(trackSource, trackName, null, false, false, true);
		calendar = Calendar.getInstance();

		try
		{
			// If parsing fails, calendar keeps the current time, and CalendarSelection below is
			// seeded with today.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(selectedDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		CalendarSelection.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		CalendarSelection.month = calendar.get(Calendar.MONTH);
		CalendarSelection.year = calendar.get(Calendar.YEAR);
	}
}
