/*
 * Builds preroll actions from a type and a pipe-separated value and checks which are supported and
 * what intent each starts on a plain Robolectric activity. Calendar actions insert an event, call
 * actions dial and text actions message. In each case the started intent is read back from the
 * activity's shadow.
 */
package com.dorvivik.common.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class ApexPrerollActionTest {

    /**
     * A fully set-up activity that receives the started intents, which the shadow then returns one
     * at a time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static ApexPrerollAction action(String type, String value) {
        ApexPrerollAction action = new ApexPrerollAction(7);
        action.setType(type);
        action.setValue(value);
        return action;
    }

    @Test
    public void aCalendarActionAddsAnAllDayEventOnTheGivenDate() {
        // The calendar value is date|title|location|URL|description. The description and the URL
        // are joined as "description - URL" in the event.
        ApexPrerollAction action = action("Calendar", "2013-06-15|Launch party|Main hall|http://www.videoportal.example/|Bring friends");
        assertTrue(action.isSupported(activity));
        action.triggerAction(activity);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // The begin time is local midnight of the given date, built the same way for comparison.
        assertEquals(new GregorianCalendar(2013, Calendar.JUNE, 15).getTimeInMillis(),
                event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Launch party", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Bring friends - http://www.videoportal.example/",
                event.getStringExtra(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void onlyActionsWithAUsableValueAreSupported() {
        // Asserted results: lower-case "calendar" with only a date, a seven-digit number, a URL
        // without a scheme and an empty URL are unsupported, while a ten-digit number and a full
        // http URL are supported.
        assertFalse(action("calendar", "2013-06-15").isSupported(activity));
        assertTrue(action("call", "(555) 123-4567").isSupported(activity));
        assertFalse(action("call", "123-4567").isSupported(activity));
        assertTrue(action("web", "http://www.videoportal.example/").isSupported(activity));
        assertFalse(action("web", "www.videoportal.example").isSupported(activity));
        assertFalse(action("web", "").isSupported(activity));
    }

    @Test
    public void callAndTextActionsDialAndMessageTheBareNumber() {
        action("call", "(555) 123-4567").triggerAction(activity);
        // Parentheses, spaces and hyphens are stripped, so "(555) 123-4567" dials tel:5551234567.
        assertEquals("tel:5551234567", shadowOf(activity).getNextStartedActivity().getDataString());
        // The text value is number|message. The digits go into the smsto URI and the message into
        // the sms_body extra.
        action("text", "555-123-4567|Hello").triggerAction(activity);
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:5551234567", text.getDataString());
        assertEquals("Hello", text.getStringExtra("sms_body"));
    }
}
