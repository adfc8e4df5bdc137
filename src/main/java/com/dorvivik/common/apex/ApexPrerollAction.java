package com.dorvivik.common.apex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.dorvivik.common.R;
import com.dorvivik.common.network.RemoteRequestDelegate;
import com.dorvivik.common.util.Log;
import com.dorvivik.common.util.TagCommon;
import com.dorvivik.common.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ApexPrerollAction {
    /**
     * The class object serves as the log tag.
     */
    private final Class<?> TAG = getClass();

    /**
     * Declared above the static block, so the map exists by the time Type's constructors run and
     * put into it.
     */
    private static final HashMap<String, Type> typesByTitle = new HashMap<String, Type>();

    // Loads the Type enum so that its constructors fill typesByTitle before any lookup
    static {
        Type.values();
    }

    /**
     * Matched just after the "//" of an http(s) install link; whatever follows it is appended to
     * PLAY_STORE_APP_PATH.
     */
    private static final String PLAY_STORE_WEB_PATH = "play.google.com/store/apps/";
    private static final String PLAY_STORE_APP_PATH = "market://";
    private static final String AMAZON_STORE_APP_PATH = "http://www.amazon.com/gp/mas/dl/android?p=";

    /**
     * Appears only in the error log of triggerAction, to name the failing ad.
     */
    private final int adId;

    /**
     * Each constant pairs a lowercase title, used as the lookup key, with the drawable shown on
     * its button.
     */
    public enum Type {
        INFO ("web", R.drawable.preroll_btn_info),
        LISTING ("listing", R.drawable.preroll_btn_listing),
        LOCATE ("locate", R.drawable.preroll_btn_locate),
        FACEBOOK ("facebook", R.drawable.preroll_btn_fb),
        TWITTER ("twitter", R.drawable.preroll_btn_twitter),
        INSTALL ("install", R.drawable.preroll_btn_install),
        PLAY ("play", R.drawable.preroll_btn_play),
        CALENDAR ("calendar", R.drawable.preroll_btn_calendar),
        CALL ("call", R.drawable.preroll_btn_call),
        TEXT ("text", R.drawable.preroll_btn_text);

        public final int btnResId;

        /**
         * Registers each constant under its lowercased title, so setType finds INFO from "web" or
         * "WEB", but not from "info".
         */
        private Type(String title, int resId) {
            typesByTitle.put(title.toLowerCase(Locale.US), this);
            btnResId = resId;
        }
    };

    private String actionValue;
    private Type type;
    /**
     * Stays -1 until setId is called; it is used only in the tracker failure log.
     */
    private int id = -1;
    private ArrayList<String> trackActionUrls = new ArrayList<String>(3);

    public ApexPrerollAction(int adId) {
        this.adId = adId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setType(String type) {
        // An unknown title sets type to null, and a null argument throws.
        this.type = typesByTitle.get(type.toLowerCase(Locale.US));
    }

    public void setValue(String value) {
        this.actionValue = value;
    }

    /**
     * The image name is accepted and dropped; the button picture comes only from the type's
     * btnResId.
     */
    public void setButtonUpImage(String buttonUpImage) {
    }

    public void setButtonDownImage(String buttonDownImage) {
    }

    public Drawable getButtonImage(Context pContext) {
        // Requires a known type, because a null type throws here.
        return pContext.getResources().getDrawable(type.btnResId);
    }

    public void addTrackerUrl(String url) {
        this.trackActionUrls.add(url);
    }

    public boolean isSupported(Context pContext) {
        // Every type first needs a non-null, non-empty value; LOCATE and TEXT have no further
        // check.
        boolean isConfigured = actionValue != null && actionValue.length() > 0;

        if (isConfigured && type != null) {
            switch (type) {
                case CALENDAR:
                    // CalendarContract needs API 14, and triggerAction reads bits[1] as the title,
                    // so at least one '|' must be present.
                    isConfigured = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && actionValue.contains("|");
                    break;

                case INSTALL:
                    if (actionValue.startsWith("http://") || actionValue.startsWith("https://")) {
                        int appPathIndex = actionValue.indexOf('/') + 2;

                        if (actionValue.startsWith(PLAY_STORE_WEB_PATH, appPathIndex)) {
                            actionValue = PLAY_STORE_APP_PATH + actionValue.substring(appPathIndex + PLAY_STORE_WEB_PATH.length());
                        }
                    } else if (!actionValue.startsWith("market://")) {
                        // A value with '?' is taken as a store query such as "details?id=x" and
                        // only gets the market scheme.
                        if (actionValue.contains("?")) {
                            actionValue = PLAY_STORE_APP_PATH + actionValue;
                        } else {
                            Utils.DistributionStore store = Utils.getDistributionStore(pContext);

                            if (store == Utils.DistributionStore.GOOGLE_PLAY) {
                                actionValue = PLAY_STORE_APP_PATH + "details?id=" + actionValue;
                            } else if (store == Utils.DistributionStore.AMAZON) {
                                actionValue = AMAZON_STORE_APP_PATH + actionValue;
                            }
                        }
                    }

                    // Supported only when Utils.isIntentAvailable reports a handler for viewing
                    // the final URI.
                    isConfigured = Utils.isIntentAvailable(
                            pContext, new Intent(Intent.ACTION_VIEW, Uri.parse(actionValue)));
                    break;

                case CALL:
                    // The stripped length counts every remaining character. For example, "+1 (555)
                    // 123-4567" becomes "15551234567", which has 11 characters and passes.
                    int length = getRawPhoneNumber(actionValue).length();

                    isConfigured = length >= 10 && length <= 11;
                    break;

                case INFO:
                case TWITTER:
                case FACEBOOK:
                case PLAY:
                case LISTING:
                    // The "http" prefix also admits "https" links.
                    isConfigured = actionValue.startsWith("http");
                    break;
            }
        }

        return isConfigured;
    }

    /**
     * Any exception from parsing the value, such as a non-numeric calendar date or too few '|'
     * parts, reaches the outer catch and is logged with the ad number and the value.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void triggerAction(Activity pActivity) {
        try {
            Intent intent = null;

            // A null type throws here, and the outer catch handles it.
            switch (type) {
                case INFO:
                case TWITTER:
                case FACEBOOK:
                case LOCATE:
                case LISTING:
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionValue));
                    break;

                case INSTALL:
                    // Repeats the rewrite from isSupported, so this works even if that check was
                    // never called; an empty value skips it.
                    if (actionValue.length() > 0) {
                        if (actionValue.startsWith("http://") || actionValue.startsWith("https://")) {
                            int appPathIndex = actionValue.indexOf('/') + 2;

                            if (actionValue.startsWith(PLAY_STORE_WEB_PATH, appPathIndex)) {
                                actionValue = PLAY_STORE_APP_PATH + actionValue.substring(appPathIndex + PLAY_STORE_WEB_PATH.length());
                            }
                        } else if (!actionValue.startsWith("market://")) {
                            if (actionValue.contains("?")) {
                                actionValue = PLAY_STORE_APP_PATH + actionValue;
                            } else {
                                Utils.DistributionStore store = Utils.getDistributionStore(pActivity);

                                if (store == Utils.DistributionStore.GOOGLE_PLAY) {
                                    actionValue = PLAY_STORE_APP_PATH + "details?id=" + actionValue;
                                } else if (store == Utils.DistributionStore.AMAZON) {
                                    actionValue = AMAZON_STORE_APP_PATH + actionValue;
                                }
                            }
                        }
                    }

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionValue));
                    break;

                case PLAY:
                    intent = new Intent(Intent.ACTION_VIEW);

                    intent.setDataAndType(Uri.parse(actionValue), "video/*");
                    break;

                case CALENDAR:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        intent = new Intent(Intent.ACTION_INSERT);

                        intent.setData(CalendarContract.Events.CONTENT_URI);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);

                        // The expected layout is "year-month-day|title|location|url|description",
                        // where the first two parts are required.
                        String[] bits = actionValue.split("\\|");
                        String[] datePieces = bits[0].split("\\-");

                        // The month is given from 1, GregorianCalendar counts it from 0.
                        Calendar beginTime = new GregorianCalendar(Integer.parseInt(datePieces[0].trim()),
                                Integer.parseInt(datePieces[1].trim()) - 1, Integer.parseInt(datePieces[2].trim()));

                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
                        // Only the date is parsed, so the event begins at local midnight and is
                        // flagged as lasting all day.
                        intent.putExtra(CalendarContract.Events.ALL_DAY, true);

                        intent.putExtra(CalendarContract.Events.TITLE, bits[1].trim());

                        if (bits.length > 2) {
                            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, bits[2].trim());
                        }
                        if (bits.length > 3) {
                            String description = (bits.length > 4 ? bits[4].trim() : "");
                            String url = bits[3].trim();

                            if (description.length() > 0 && url.length() > 0) {
                                description += " - ";
                            }

                            description += url;

                            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
                        }
                    } else {
                        // intent stays null, so the startActivity call below throws, the inner
                        // catch logs it, and no trackers are requested.
                        Log.e(TAG, "Unable to add calendar event due to unsupported version");
                    }
                    break;

                case CALL:
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getRawPhoneNumber(actionValue)));
                    break;

                case TEXT:
                    String number;
                    String message;
                    // The value is "number|message"; with no '|', the whole value is the number
                    // and no body is attached.
                    int separatorIndex = actionValue.indexOf('|');

                    if (separatorIndex < 0) {
                        number = actionValue;
                        message = null;
                    } else {
                        number = actionValue.substring(0, separatorIndex);
                        message = actionValue.substring(separatorIndex + 1);
                    }
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + getRawPhoneNumber(number)));

                    if (message != null) {
                        // Prefills the message text in the SMS app.
                        intent.putExtra("sms_body", message);
                    }
                    break;
            }

            // A finishing activity gets no launch and no tracker requests.
            if (!pActivity.isFinishing()) {
                try {
                    pActivity.startActivity(intent);

                    // Trackers are requested only after startActivity returns without throwing.
                    for (String url : trackActionUrls) {
                        if (url != null && url.length() > 0) {
                            try {
                                // Each request has its own try, so one failing URL does not stop
                                // the others.
                                RemoteRequestDelegate.makeRequestWithURLString(url);
                            } catch (Exception e) {
                                Log.e(TagCommon.APEX, "Unable to track event: " + ApexParserPreroll.TrackerType.ACTION + " " + id + ": " + url, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to process action " + type + " because activity ended", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to process action " + type + " due to invalid value for ad #" + adId + ": " + actionValue, e);
        }
    }

    private String getRawPhoneNumber(String rawNumber) {
        // Removes runs of whitespace, hyphens, plus signs and parentheses; any other characters,
        // letters included, are kept.
        return rawNumber.replaceAll("[\\s-+()]+", "");
    }
}
