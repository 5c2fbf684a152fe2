/*
 * Builds an ACTION_EDIT calendar-event intent from a post's event data, with start and end in
 * epoch milliseconds, the title and the location.
 */
package ru.brivavia.publications.publication

import android.content.Intent
import ru.brivavia.publications.Post
import java.util.Calendar

object EventToCalendarIntentCreator {

    fun createIntent(eventData: Post.EventData): Intent {
        // monthValue counts from 1 and Calendar months from 0. The device time zone applies, and
        // seconds and milliseconds keep the current time's values.
        val calendarTime = Calendar.getInstance().apply {
            set(eventData.datetime.year, eventData.datetime.monthValue-1, eventData.datetime.dayOfMonth,
                eventData.datetime.hour, eventData.datetime.minute)
        }
        return Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
                .putExtra("beginTime", calendarTime.timeInMillis)
                .putExtra("endTime", getEndTime(calendarTime.timeInMillis, eventData.durationMinutes))
                .putExtra("title", eventData.title)
                .putExtra("eventLocation", eventData.location)
    }

    private fun getEndTime(startTimeMillis: Long, durationMinutes: Int): Long {
        val milliseconds = 1000
        val seconds = 60
        // For example, 90 minutes adds 90*60*1000 = 5,400,000 ms. The product is computed as Int,
        // which stays in range up to 35,791 minutes.
        return startTimeMillis + durationMinutes*seconds*milliseconds
    }
}
