package com.valrorio.appviewer.models;

import android.content.Context;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An event held at a placemark; start and end come as "yyyy-MM-dd'T'HH:mm:ssZ".
 */
public class Event {
    private String id;
    private String title;
    private Date startDate;
    private Date endDate;
    private boolean allDay;

    public static Event fromJson(JSONObject json) throws JSONException {
        Event event = new Event();
        event.id = json.getString("id");
        event.title = json.optString("title");
        event.startDate = parseDate(json.optString("start"));
        event.endDate = parseDate(json.optString("end"));
        event.allDay = json.optBoolean("all_day", false);
        return event;
    }

    private static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the event has no start.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Null when the event has no end.
     */
    public Date getEndDate() {
        return endDate;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * The event's date range, with times unless it lasts all day; abbreviated month and weekday
     * names when abbreviate is true. Empty when it has no dates.
     */
    public String getDateText(Context context, boolean abbreviate) {
        Date start = startDate != null ? startDate : endDate;
        if (start == null) {
            return "";
        }
        Date end = endDate != null ? endDate : start;
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;
        if (!allDay) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        if (abbreviate) {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        }
        return DateUtils.formatDateRange(context, start.getTime(), end.getTime(), flags);
    }
}
