/*
 * Stand-in for the SDK's backend, for runs and tests on this machine: the free times of a day
 * that a date/time field asks for after a date is picked (TDFieldOptionGetTimeAfterDateSelection).
 *
 * - POST dates/times {"date": "yyyy-MM-dd'T'HH:mm:ss'Z'", ...the screen's values}: a JSON array
 *   of the day's free times ("9:00 AM"), computed from the schedule data file dates/schedule.json:
 *     "time_zone": the zone the schedule's days and times are in (default UTC);
 *     "slot_minutes": the length of a slot (default 30);
 *     "weekly": per weekday name, the opening periods {"start": "9:00 AM", "end": "12:00 PM"}
 *               (a slot starts at each step from start while it ends by end);
 *     "closed_dates": days ("yyyy-MM-dd") with no slots.
 *   The day asked for is the one whose midnight lies nearest to "date" (the caller sends the
 *   midnight of the picked day in its own zone). Slots already booked (an "appointment" value
 *   kept by the dates/appointment action, in the same format) and, for today, slots that have
 *   begun are left out. An empty array means the day has no free time.
 */
package stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class DatesCalls {

    /** The collection the dates/appointment action keeps its values in (actions/60-dates.json). */
    static final String APPOINTMENTS = "dates_appointments";

    private static final String RAW_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String TIME_FORMAT = "h:mm a";
    private static final long HALF_DAY_MILLIS = 12L * 60 * 60 * 1000;

    private DatesCalls() {
    }

    static void register() {
        BackendServer.route("dates/times", DatesCalls::freeTimes);
    }

    private static BackendServer.Response freeTimes(BackendServer.Request request) throws Exception {
        Date asked = parseRaw(ScreenActions.text(request.values, "date"));
        JSONObject schedule = (JSONObject) BackendData.read("dates/schedule.json");
        TimeZone zone = TimeZone.getTimeZone(schedule.optString("time_zone", "UTC"));
        int slotMinutes = Math.max(1, schedule.optInt("slot_minutes", 30));

        // The nearest midnight: round to the day in the schedule's zone.
        Calendar day = Calendar.getInstance(zone, Locale.US);
        day.setTimeInMillis(asked.getTime() + HALF_DAY_MILLIS);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        JSONArray free = new JSONArray();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayFormat.setTimeZone(zone);
        JSONArray closed = schedule.optJSONArray("closed_dates");
        if (closed != null) {
            for (int i = 0; i < closed.length(); i++) {
                if (dayFormat.format(day.getTime()).equals(closed.optString(i))) {
                    return BackendServer.Response.json(free);
                }
            }
        }
        String weekday = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).toUpperCase(Locale.US);
        JSONObject weekly = schedule.optJSONObject("weekly");
        JSONArray periods = weekly == null ? null : weekly.optJSONArray(weekday);
        if (periods == null) {
            return BackendServer.Response.json(free);
        }

        Set<Long> booked = bookedSlots();
        long now = System.currentTimeMillis();
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        timeFormat.setTimeZone(zone);
        for (int i = 0; i < periods.length(); i++) {
            JSONObject period = periods.getJSONObject(i);
            int start = minutesOfDay(period.getString("start"));
            int end = minutesOfDay(period.getString("end"));
            for (int minute = start; minute + slotMinutes <= end; minute += slotMinutes) {
                Calendar slot = (Calendar) day.clone();
                slot.add(Calendar.MINUTE, minute);
                long instant = slot.getTimeInMillis();
                if (instant <= now || booked.contains(instant)) {
                    continue;
                }
                free.put(timeFormat.format(slot.getTime()));
            }
        }
        return BackendServer.Response.json(free);
    }

    /** The instants of the appointments already booked. */
    private static Set<Long> bookedSlots() {
        Set<Long> booked = new HashSet<>();
        for (JSONObject record : BackendStore.records(APPOINTMENTS)) {
            Date date = parseRaw(ScreenActions.text(record, "appointment"));
            if (date != null) {
                booked.add(date.getTime());
            }
        }
        return booked;
    }

    /** Minutes after midnight of a time "9:30 AM". */
    private static int minutesOfDay(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTime(format.parse(time.trim()));
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static Date parseRaw(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(RAW_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
