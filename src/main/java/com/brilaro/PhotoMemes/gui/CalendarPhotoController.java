package com.brilaro.PhotoMemes.gui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.brilaro.PhotoMemes.PhotoCalendarApplication;
import com.brilaro.PhotoMemes.R;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.model.AlbumAdapter;
import com.brilaro.PhotoMemes.model.CalendarInfo;
import com.brilaro.PhotoMemes.model.CalendarPickerModel;
import com.brilaro.PhotoMemes.model.CursorModel;
import com.brilaro.PhotoMemes.model.FollowerPickerModel;
import com.brilaro.PhotoMemes.model.ItemListModel;
import com.brilaro.PhotoMemes.model.ModelRegistry;
import com.brilaro.PhotoMemes.model.DayPickerModel;
import com.brilaro.PhotoMemes.service.ServiceResult;
import com.brilaro.PhotoMemes.util.AnalyticsManager;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.brilaro.PhotoMemes.util.SoundPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * Keeps the context of one action at a time in plain fields between launching an activity or
 * request and handling its result, so starting a new action overwrites the calendar, day, time and
 * DayInfo that an earlier, unfinished action stored.
 */
public class CalendarPhotoController implements TransitionAnimator.TransitionEndListener {

    /**
     * Held weakly so the controller does not keep the activity alive; every use calls get() and
     * dereferences it at once, so methods may only be called while the activity still exists.
     */
    private final WeakReference<BaseActivity> activityRef;
    /**
     * Application context used for strings, preferences, permission checks and the content
     * resolver, so these calls do not go through the weakly held activity.
     */
    private final Context appContext;
    /**
     * The activity's application cast to the app type; it builds every service request string,
     * shows messages and performs the direct note and description updates.
     */
    private final PhotoCalendarApplication app;

    /**
     * Receiver of action codes; null until setCallback and set back to null by release. Most
     * handlers call it without a null check, so it must be set before any result arrives.
     */
    private ActionCallback callback = null;
    /**
     * Content URI of the MediaStore row created for a non-private camera capture; saveState stores
     * only its numeric id and restoreState rebuilds the URI on the external images table from that
     * id.
     */
    private Uri newMediaUri = null;
    /**
     * Path of the camera output file, or of the source image given to the photo editor; the camera
     * branch of onActivityResult adds it when there is no MediaStore URI, and handleEditedImage
     * deletes it when it lies in the cache directory.
     */
    private String newPhotoPath = null;
    /**
     * Calendar row id of the current action, -1 when none; handlers and several request builders
     * look it up in the calendar store.
     */
    private long calendarId = -1;
    /**
     * Calendar name shown in error texts such as the clean and delete messages, and logged with
     * analytics events.
     */
    private String calendarName = null;
    /**
     * Calendar skin passed to pickers and editors and logged with analytics; may be null.
     */
    private String skin = null;
    /**
     * Target day packed as year * 10000 + month * 100 + day of month with a one-based month, or -1
     * when none is chosen; several starters replace -1 with today before launching.
     */
    private int day = -1;
    /**
     * Target time packed as hour * 100 + minute, so 14:05 is 1405 and 09:30 is 930; -1 means not
     * chosen and is replaced by the current time in the starters that need one.
     */
    private int time = -1;
    /**
     * Id of the item whose description is being edited; restoreState reads it without a default,
     * so a missing key yields 0 rather than -1.
     */
    private long coverId = -1;
    /**
     * Previous value written to the analytics extra by saveMediaDescription; in this class only
     * restoreState assigns it, and the locals of the same name shadow it.
     */
    private String oldValue = null;
    /**
     * Working copy of the item an action acts on, filled with copyFromBundle; reply handlers read
     * its type, URLs and id after the service answers, so it must still describe the same item
     * when the reply arrives.
     */
    private final DayInfo dayInfo = new DayInfo();
    /**
     * Item type from editMediaDescription, 0 for a photo and other values for a note, kept across
     * recreation by saveState and restoreState.
     */
    private int mediaType;
    /**
     * Animator for the zoom transition; created in the constructor and reset and dropped by
     * release, after which renderView can no longer be called.
     */
    private TransitionAnimator photoHelper = null;
    /**
     * Arguments of an audio dialog held back while the record-audio permission is requested;
     * showAudioDialog consumes it once, and saveState keeps it across recreation under its own
     * key.
     */
    private Bundle pendingAudioBundle = null;

    /**
     * Reads the application context and application object at once, so they stay usable even after
     * the weak activity reference clears.
     */
    public CalendarPhotoController(BaseActivity activity) {
        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
        app = (PhotoCalendarApplication) activity.getApplication();
        photoHelper = new TransitionAnimator(appContext);
    }

    /**
     * Must be called before any action whose result reaches the callback; a later call replaces
     * the earlier receiver.
     */
    public void setCallback(ActionCallback cb) {
        callback = cb;
    }

    /**
     * Shows the calendar editor fragment with the caller's bundle as its arguments, under the tag
     * calendar editor.
     */
    public void showCalendarEditor(Bundle bundle) {
        CalendarEditFragment editor = new CalendarEditFragment();
        editor.setArguments(bundle);
        activityRef.get().showFragment(editor, "calendar editor");
    }

    /**
     * Shows the audio dialog that recordAudio deferred for the permission request, then clears the
     * bundle so a second call does nothing.
     */
    public void showAudioDialog() {
        if (pendingAudioBundle != null) {
            AudioDialog dialog = new AudioDialog();
            dialog.setArguments(pendingAudioBundle);
            activityRef.get().showFragment(dialog, "audio dialog");
            pendingAudioBundle = null;
        }
    }

    /**
     * Handles a time-change reply: an item id other than -1 in the result extras is success and
     * forwards the result with code 14; otherwise the error text names the item kind from dayInfo,
     * photo for type 0 and note for any other type. The result must not be null, as its extras are
     * read first.
     */
    private void onMediaTimeChangedResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (DayInfo.getId(serviceResult.extrasBundle) != -1L) {
            callback.onActionResult(14, serviceResult);
        } else {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.update_media_time_error, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        }
    }

    /**
     * Handles a delete-items reply: a positive resultCode is success. Both outcomes send code 16
     * with no payload so the caller refreshes either way, and only failure adds an error message.
     */
    private void onDeleteItemsResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (serviceResult.resultCode > 0) {
            callback.onActionResult(16, null);
        } else {
            String errorText = appContext.getString(R.string.error_delete_items);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(16, null);
        }
    }

    /**
     * Handles a move reply: success needs a positive resultCode, forwards the whole result with
     * code 18 and shows the completed message; failure shows an error and sends 18 with null.
     */
    private void onMoveItemsResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (serviceResult.resultCode > 0) {
            callback.onActionResult(18, serviceResult);
            app.showMessage(R.string.completed, true, 0);
        } else {
            String errorText = appContext.getString(R.string.error_move_items);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(18, null);
        }
    }

    /**
     * Handles a copy reply; unlike move and delete, a resultCode of zero still counts as success
     * here, and code 17 goes out with null in both cases.
     */
    private void onCopyItemsResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (serviceResult.resultCode >= 0) {
            callback.onActionResult(17, null);
            app.showMessage(R.string.completed, true, 0);
        } else {
            String errorText = appContext.getString(R.string.error_copy_items);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(17, null);
        }
    }

    /**
     * Handles a remove-media reply. On success it drops the cached images stored under dayInfo's
     * URL and preview before sending code 11 with the result; on failure it sends 11 with null
     * after the error message.
     */
    private void onDeleteMediaResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (DayInfo.getId(serviceResult.extrasBundle) != -1L) {
            ImageFetcher.deleteCached(dayInfo.getUrl());
            ImageFetcher.deleteCached(dayInfo.getPreview());
            callback.onActionResult(11, serviceResult);
        } else {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.delete_media_error, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(11, null);
        }
    }

    /**
     * Handles a date-change reply. On success it unpacks the new day from the result, formats it
     * and shows a message naming the item kind and date, then sends code 13; the kind on this path
     * comes from the result's extras, while the failure path takes it from dayInfo.
     */
    private void onDateChangedResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (DayInfo.getId(serviceResult.extrasBundle) != -1L) {
            Calendar cal = GregorianCalendar.getInstance();
            int date = DayInfo.getDay(serviceResult.extrasBundle);
            // Unpacks year * 10000 + month * 100 + day: the last two digits give the day, the next
            // two the month and the rest the year, so a value ending in 1231 gives month 12 and
            // day 31.
            int dayOfMonth = date % 100;
            int month = (date / 100) % 100;
            int year = date / 10000;
            cal.set(Calendar.YEAR, year);
            // The packed month is one-based while Calendar.MONTH counts from Calendar.JANUARY,
            // which is 0, so packed month 3 is set as 2.
            cal.set(Calendar.MONTH, month - 1 + Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
            int type = DayInfo.getType(serviceResult.extrasBundle);
            String typeText = type == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String message = appContext.getString(R.string.msg_date_changed, typeText, dateText);
            app.showMessage(message, true, 5);
            callback.onActionResult(13, serviceResult);
        } else {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.update_date_error, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(13, null);
        }
    }

    /**
     * Handles a clean-calendar reply whose calendar id arrives as the message object. arg2 of zero
     * is failure and shows an error naming calendarName; otherwise the ImageFetcher disk cache is
     * switched off before code 4 is sent with the id.
     */
    private void onCleanCalendarResult(int arg1, int arg2, long calendarId) {
        activityRef.get().clearPendingState();
        if (arg2 == 0) {
            String errorText = appContext.getString(R.string.error_clean_calendar, calendarName);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            ImageFetcher.setDiskCacheEnabled(false);
            callback.onActionResult(4, calendarId);
        }
    }

    /**
     * Handles a cover reply; only failure, an id of -1 in the extras, produces output, and success
     * sends nothing to the callback.
     */
    private void onCoverPhotoResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (DayInfo.getId(serviceResult.extrasBundle) == -1L) {
            activityRef.get().setErrorMessage(null, R.string.cover_photo_error);
        }
    }

    /**
     * Handles a calendar save reply. is_new from the data bundle picks create or update error
     * text; an _id other than -1 in the extras means success and sends code 3 with the result.
     */
    private void onCalendarSaved(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        boolean isNew = serviceResult.dataBundle.getBoolean("is_new");
        if (serviceResult.extrasBundle.getLong("_id", -1L) == -1L) {
            int msgId = isNew ? R.string.create_calendar_error : R.string.update_calendar_error;
            activityRef.get().setErrorMessage(null, msgId);
        } else {
            callback.onActionResult(3, serviceResult);
        }
    }

    /**
     * Treats a null result as the only failure; code 21 is sent with the result or with null after
     * the error naming the item kind from dayInfo.
     */
    private void onEditItemResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (serviceResult != null) {
            callback.onActionResult(21, serviceResult);
        } else {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.error_update_item, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(21, null);
        }
    }

    /**
     * Same shape as onEditItemResult, used for two message codes in handleMessage, sending code
     * 22.
     */
    private void onUpdateItemResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (serviceResult != null) {
            callback.onActionResult(22, serviceResult);
        } else {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.error_update_item, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
            callback.onActionResult(22, null);
        }
    }

    /**
     * Handles a calendar deletion reply. old_pos of -1 in the extras means failure; otherwise the
     * disk cache is switched off and the extras bundle, which carries old_pos, is sent with code
     * 5.
     */
    private void onDeleteCalendarResult(ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        int oldPosition = serviceResult.extrasBundle.getInt("old_pos");
        if (oldPosition == -1) {
            String errorText = appContext.getString(R.string.msg_delete_calendar, calendarName);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            ImageFetcher.setDiskCacheEnabled(false);
            callback.onActionResult(5, serviceResult.extrasBundle);
        }
    }

    /**
     * Handles an add-photos reply. arg1 of 1 with arg2 at least 0 is success: a positive arg2
     * passes the day and preview to ignoreEvent, while zero shows the duplicate-photo notice for a
     * non-zero resultType and the no-space notice for 0; both send code 2. Any other arg1, or a
     * negative arg2, is failure, where resultType 0 again selects the no-space message.
     */
    private void onAddMediaResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (arg1 == 1 && arg2 >= 0) {
            long calendarId = serviceResult.timestamp;
            if (arg2 > 0) {
                int date = DayInfo.getDay(serviceResult.extrasBundle);
                String preview = DayInfo.getPreview(serviceResult.extrasBundle);
                if (preview != null) {
                    ignoreEvent(preview, date);
                }
            } else {
                int msgId = serviceResult.resultType != 0 ? R.string.info_duplicate_photo : R.string.error_no_space;
                activityRef.get().showErrorMessage(null, msgId);
            }
            callback.onActionResult(2, serviceResult);
        } else {
            String errorText;
            int msgId;
            // setErrorMessage receives either a resource id with null text or a text with -1 as
            // the id, never both.
            if (serviceResult.resultType == 0) {
                msgId = R.string.error_no_space;
                errorText = null;
            } else {
                errorText = appContext.getString(R.string.add_media_error, appContext.getString(R.string.photo).toLowerCase());
                msgId = -1;
            }
            activityRef.get().setErrorMessage(errorText, msgId);
        }
    }

    /**
     * Handles both import replies. On success a positive arg2 is formatted into msg_import_done,
     * so arg2 of 12 fills 12 into that message; zero shows no space for resultType 0 and
     * nothing-imported otherwise. Success sends code 1; failure shows only an error.
     */
    private void onImportResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (arg1 == 1 && arg2 >= 0) {
            long calendarId = serviceResult.timestamp;
            String message;
            if (arg2 > 0) {
                int date = DayInfo.getDay(serviceResult.extrasBundle);
                String preview = DayInfo.getPreview(serviceResult.extrasBundle);
                if (preview != null) {
                    ignoreEvent(preview, date);
                }
                message = appContext.getString(R.string.msg_import_done, arg2);
            } else {
                message = (serviceResult.resultType == 0) ? appContext.getString(R.string.error_no_space) :
                        appContext.getString(R.string.msg_import_nothing);
            }
            app.showMessage(message, true, 1);
            callback.onActionResult(1, serviceResult);
        } else {
            int msgId = (serviceResult.resultType == 0) ? R.string.error_no_space : R.string.import_error;
            activityRef.get().setErrorMessage(null, msgId);
        }
    }

    /**
     * Handles a note layout reply. On success it logs the new layout, read from the result's path,
     * with the calendar name, skin and day from the fields; a null path logs the event with no
     * extras. Success sends code 8.
     */
    private void onEditNoteResult(int arg1, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (arg1 == 1) {
            String value = DayInfo.getPath(serviceResult.extrasBundle);
            HashMap<String, String> extras = null;
            if (value != null) {
                extras = new HashMap<>();
                if (calendarName != null) {
                    extras.put("name", calendarName);
                }
                if (skin != null) {
                    extras.put("skin", skin);
                }
                extras.put("day", String.valueOf(day));
                extras.put("value", value);
            }
            AnalyticsManager.getInstance(appContext).logEvent("edit note layout", extras);
            callback.onActionResult(8, serviceResult);
        } else {
            activityRef.get().setErrorMessage(null, R.string.error_update);
        }
    }

    /**
     * Handles an add-entry reply for notes and audio. On success it finds the calendar by the id
     * carried in the result's timestamp, stores the returned day data in that calendar's model,
     * logs analytics and sends code 23 if a callback is set.
     */
    private void onAddEntryResult(int arg1, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        int type = DayInfo.getType(serviceResult.extrasBundle);
        if (arg1 == 1) {
            int day = DayInfo.getDay(serviceResult.extrasBundle);
            long calendarId = serviceResult.timestamp;
            // findEntry must find the calendar, because its title and skin are read without a null
            // check.
            CalendarInfo calendarInfo = ModelRegistry.getInstance().
                    getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
            String calendarName = calendarInfo.title;
            String calendarSkin = calendarInfo.skin;
            // The day data goes into the calendar model only when the data bundle holds a row id
            // other than -1.
            if (DayInfo.getId(serviceResult.dataBundle) != -1L) {
                ModelRegistry.getInstance().getModel(calendarId).setMonthBundle(day, serviceResult.dataBundle);
            }
            // Type 3 is a note entry; its preview name is turned into a resource URI before being
            // passed on.
            if (type == 3) {
                String preview = DayInfo.getPreview(serviceResult.extrasBundle);
                ignoreEvent(ScreenLayout.toResourceUri(preview), day);
            }
            HashMap<String, String> extras = new HashMap<>();
            extras.put("name", calendarName);
            extras.put("day", String.valueOf(day));
            if (calendarSkin != null) {
                extras.put("skin", calendarSkin);
            }
            if (type == 3) {
                String noteValue = DayInfo.getNote(serviceResult.extrasBundle);
                if (noteValue != null) {
                    extras.put("value", noteValue);
                }
            } else {
                // Non-note entries log the attribute index instead of note text.
                extras.put("value", String.valueOf(DayInfo.getAttrIndex(serviceResult.extrasBundle)));
            }
            String attr = DayInfo.getAttr(serviceResult.extrasBundle);
            if (attr != null) {
                extras.put("extra", attr);
            }
            extras.put("with_alarm", String.valueOf(serviceResult.extrasBundle.
                    containsKey("alarm_info")));
            extras.put("with_tag", String.valueOf(serviceResult.extrasBundle.
                    containsKey("tags")));
            // this.day is the controller's field, not the local day read from the result; -1 there
            // picks the today event name and any other value the for-a-day name.
            if (this.day == -1) {
                AnalyticsManager.getInstance(appContext).logEvent(type == 3 ?
                        "note today" : "audio today", extras);
            } else {
                extras.put("day", String.valueOf(day));
                AnalyticsManager.getInstance(appContext).logEvent(type == 3 ?
                        "note for" : "audio for", extras);
            }
            if (callback != null) {
                callback.onActionResult(23, serviceResult);
            }
        } else {
            String errorText;
            // Failure text names audio for type 1 and note for type 3; any other type leaves the
            // text null, so setErrorMessage gets no text and no resource id.
            switch (type) {
                case 1:
                    errorText = appContext.getString(R.string.error_new_entry, appContext.getString(R.string.audio));
                    break;
                case 3:
                    errorText = appContext.getString(R.string.error_new_entry, appContext.getString(R.string.note));
                    break;
                default:
                    errorText = null;
                    break;
            }
            activityRef.get().setErrorMessage(errorText, -1);
        }
    }

    /**
     * On success drops the cached images stored under dayInfo's URL, preview and path before
     * sending code 9 with the result; failure shows the generic update error.
     */
    private void onUpdateMediaResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (DayInfo.getId(serviceResult.extrasBundle) != -1L) {
            ImageFetcher.deleteCached(dayInfo.getUrl());
            ImageFetcher.deleteCached(dayInfo.getPreview());
            ImageFetcher.deleteCached(dayInfo.getPath());
            callback.onActionResult(9, serviceResult);
        } else {
            activityRef.get().setErrorMessage(null, R.string.error_update);
        }
    }

    /**
     * Same shape as onUpdateMediaResult, with the restore error and code 10.
     */
    private void onRestoreResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (DayInfo.getId(serviceResult.extrasBundle) != -1L) {
            ImageFetcher.deleteCached(dayInfo.getUrl());
            ImageFetcher.deleteCached(dayInfo.getPreview());
            ImageFetcher.deleteCached(dayInfo.getPath());
            callback.onActionResult(10, serviceResult);
        } else {
            activityRef.get().setErrorMessage(null, R.string.error_restore);
        }
    }

    /**
     * A null result means failure; neither outcome reaches the callback, only a message is shown.
     */
    private void onDeleteFromMediaStoreResult(int arg1, int arg2, ServiceResult serviceResult) {
        activityRef.get().clearPendingState();
        if (serviceResult == null) {
            app.showMessage(R.string.error_deleting_from_media_store, true, 1);
        } else {
            app.showMessage(R.string.completed, true, 0);
        }
    }

    /**
     * Opens the album picker to choose another calendar as source; action 21 uses copy titles and
     * any other value uses move titles plus an empty-list description. The action doubles as the
     * request code, so results come back to the matching onActivityResult case. day and time are
     * reset to -1, and each offered entry carries id, name and is_own.
     */
    public void startAlbumChooser(long currentCalendarId, String currentCalendarName, int action,
                                   String skin) {
        Intent pickerIntent = null;
        Bundle infoBundle = null;
        day = -1;
        time = -1;
        calendarId = currentCalendarId;
        calendarName = currentCalendarName;
        pickerIntent = new Intent();
        pickerIntent.setAction("com.brilaro.PhotoMemes.action.PICK_ALBUMS");
        // A null skin falls back to default for the intent only; the skin field is not changed
        // here.
        if (null == skin)
            skin = "default";
        pickerIntent.putExtra("skin", skin);
        infoBundle = new Bundle();
        infoBundle.putInt("target_day", -1);
        infoBundle.putInt("target_time", -1);
        infoBundle.putLong("target_calendar", currentCalendarId);
        infoBundle.putString("current_calendar_name", currentCalendarName);
        if (action == 21) {
            infoBundle.putString("title", appContext.getString(R.string.copy_from_calendar_title));
            pickerIntent.putExtra("empty_title",
                    activityRef.get().getString(R.string.empty_copy_title));
        } else {
            infoBundle.putString("title", appContext.getString(R.string.move_from_calendar_title));
            pickerIntent.putExtra("empty_title",
                    activityRef.get().getString(R.string.empty_move_title));
            pickerIntent.putExtra("empty_msg",
                    activityRef.get().getString(R.string.empty_move_description));
        }
        pickerIntent.putExtra("current_picker_mode", false);
        pickerIntent.putExtra("title", infoBundle.getString("title"));
        // Iterates a shallow clone of the store's entry list, so the CalendarInfo objects are
        // shared but the list itself is a separate copy.
        ArrayList<CalendarInfo> calendars = (ArrayList<CalendarInfo>) ModelRegistry.getInstance()
                .getCalendarStore((CursorModel.CursorModelListener) null).getEntries().clone();
        ArrayList<Bundle> calendarInfos = new ArrayList<>();
        for (CalendarInfo calendarInfo : calendars) {
            long id = calendarInfo.rowId;
            // The calendar being worked on is left out, so it cannot be picked as its own source.
            if (id != calendarId) {
                Bundle bundle = new Bundle();
                bundle.putLong("id", id);
                bundle.putString("name", calendarInfo.title);
                bundle.putBoolean("is_own", app.isOwnCalendar(id));
                calendarInfos.add(bundle);
            }
        }
        // Only action 22 asks the picker model to delete items after choosing.
        boolean deleteAfter = action == 22;
        CalendarPickerModel pickerModel = new CalendarPickerModel(appContext, calendarInfos, false, deleteAfter);
        pickerModel.setExtras(infoBundle);
        // Registered so the picker can find the model by the hash code placed in the intent; the
        // result branch of onActivityResult unregisters it.
        ModelRegistry.getInstance().addView(pickerModel);
        pickerIntent.putExtra("model_hash_code", pickerModel.hashCode());
        activityRef.get().startActivityForResult(pickerIntent, action);
        activityRef.get().overridePendingTransition(R.anim.slide_up, R.anim.hold);
    }

    /**
     * Opens the album picker for importing into a calendar, result code 5. Mode 0 sets
     * current_picker_mode true, which case 5 turns into a whole-album startImportTask; any other
     * mode sets it false, and case 5 imports the picked files through importSelectedPhotos.
     */
    public void startImportPicker(long calendarId, String calendarName, String skin, int mode) {
        day = -1;
        time = -1;
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        Intent pickerIntent = new Intent();
        pickerIntent.setAction("com.brilaro.PhotoMemes.action.PICK_ALBUMS");
        pickerIntent.putExtra("skin", skin);
        Bundle infoBundle = new Bundle();
        infoBundle.putInt("target_day", -1);
        infoBundle.putInt("target_time", -1);
        infoBundle.putLong("current_calendar", calendarId);
        infoBundle.putString("current_calendar_name", calendarName);
        if (mode == 0) {
            infoBundle.putString("title", appContext.getString(R.string.title_choose_album_to_import));
            pickerIntent.putExtra("current_picker_mode", true);
        } else {
            infoBundle.putString("title", appContext.getString(R.string.title_choose_album_photos));
            pickerIntent.putExtra("current_picker_mode", false);
        }
        AlbumAdapter pickerModel = new AlbumAdapter(appContext);
        pickerModel.setExtras(infoBundle);
        ModelRegistry.getInstance().addView(pickerModel);
        pickerIntent.putExtra("title", infoBundle.getString("title"));
        pickerIntent.putExtra("model_hash_code", pickerModel.hashCode());
        pickerIntent.putExtra("empty_title", appContext.getString(R.string.empty_picker));
        activityRef.get().startActivityForResult(pickerIntent, 5);
        activityRef.get().overridePendingTransition(R.anim.slide_up, R.anim.hold);
    }

    /**
     * Launches the external photo editor on a local image file. It creates an empty output file
     * named editing_ plus the calendar id plus .jpg in the cache directory, so calendar 42 gives
     * editing_42.jpg, checks free space, then starts the editor with request code 8 and keeps the
     * source path in newPhotoPath for handleEditedImage. A null path, no space, a failed file
     * creation or a missing source each end in an error message.
     */
    private void startPhotoEditor(String oldPath) {
        if (oldPath != null) {
            boolean editorStarted = false;
            String cacheDir = StorageManager.getInstance().pickCacheDir();
            File newFile = null;
            try {
                String path = "editing_" + calendarId + ".jpg";
                newFile = new File(cacheDir, path);
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                newFile = null;
            }
            // The space check runs first, so a full cache directory reports a space error even
            // when the file was created.
            if (!StorageManager.getInstance().hasFreeSpace(cacheDir)) {
                activityRef.get().setErrorMessage(null, R.string.error_edit_photo_space);
            } else if (newFile == null || !newFile.exists()) {
                activityRef.get().setErrorMessage(null, R.string.error_edit_photo_space);
            } else {
                File oldFile = new File(oldPath);
                if (oldFile.exists()) {
                    Uri oldUri = Uri.fromFile(oldFile);
                    Uri newUri = Uri.fromFile(newFile);
                    Intent editorIntent = new Intent(activityRef.get().getApplicationContext(), FeatherActivity.class);
                    editorIntent.setData(oldUri);
                    editorIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
                    editorIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
                    editorIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
                    editorIntent.putExtra("output-quality", 90);
                    editorIntent.putExtra("save-on-no-changes", false);
                    // Remembered so case 8 of onActivityResult can pass the source to
                    // handleEditedImage, which deletes it if it is cached.
                    newPhotoPath = oldPath;
                    activityRef.get().startActivityForResult(editorIntent, 8);
                    editorStarted = true;
                } else {
                    activityRef.get().setErrorMessage(null, R.string.error_edit_read);
                }
            }
            // When the editor did not start, no result will arrive to clean up, so a source image
            // lying in the cache directory is deleted here.
            if (!editorStarted) {
                File photoFile = new File(oldPath);
                if (photoFile.exists() && oldPath.startsWith(cacheDir)) {
                    photoFile.delete();
                }
            }
        } else {
            activityRef.get().setErrorMessage(null, R.string.error_edit_read);
        }
    }

    /**
     * Uses the item's description from dayInfo as the chooser text when it has one, and the
     * generic share string otherwise.
     */
    private void sharePhoto(String path) {
        String chooserText = null;
        String description = dayInfo.getDescription();
        if (null == description)
            chooserText = activityRef.get().getString(R.string.share_photo);
        else
            chooserText = description;
        saveMediaCopy(path, chooserText, false);
    }

    /**
     * Passes the prepared image to app.startExport and logs the event; cached is true when the
     * path starts with the cache directory.
     */
    private void exportToMediaStore(String path) {
        boolean cached = path.startsWith(StorageManager.getInstance().pickCacheDir());
        app.startExport(path, null, false, cached);
        AnalyticsManager.getInstance(appContext).logEvent("export to media store", null);
    }

    /**
     * Takes over the editor's output as the item's edited file. With external storage mounted it
     * copies the editor's temporary file to the path PhotoDatabase.buildMediaPath gives for
     * dayInfo's id and submits a request pointing the item at that copy. Afterwards the temporary
     * file is deleted in every branch, and the original source is deleted if it lies in the cache
     * directory.
     */
    private void handleEditedImage(Uri imageUri, String oldPath) {
        if (imageUri != null) {
            File outFile = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    String storage = StorageManager.getInstance().getStoragePath(true);
                    String path = PhotoDatabase.buildMediaPath(0, dayInfo.getId(), true, storage);
                    outFile = new File(path);
                    outFile.getParentFile().mkdirs();
                    File tempFile = new File(imageUri.getPath());
                    // copyFile returning false is handled like an exception: outFile becomes null
                    // and the error branch below runs.
                    if (!StorageManager.getInstance().copyFile(tempFile, outFile)) {
                        outFile = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    outFile = null;
                }
                if (outFile != null && outFile.exists()) {
                    String attr = outFile.getAbsolutePath();
                    // findEntry must find calendarId, since the entry's service-side calendarId
                    // goes into the request.
                    CalendarInfo calendarInfo = ModelRegistry.getInstance().
                            getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
                    String request = app.buildUpdatePhotoFileRequest(activityRef.get().getClass().
                            getCanonicalName(), dayInfo.getId(), calendarId, attr, calendarInfo.calendarId);
                    if (request != null) {
                        String title = (String) appContext.getString(R.string.title_progress_dialog);
                        String message = (String) appContext.getString(R.string.msg_save_edited);
                        activityRef.get().setCurrentRequest(request);
                        app.showMessage(message, true, 1);
                        HashMap<String, String> bundle = new HashMap<>();
                        bundle.put("name", calendarName);
                        bundle.put("skin", skin);
                        bundle.put("day", String.valueOf(day));
                        AnalyticsManager.getInstance(appContext).logEvent("photo effect", bundle);
                        System.gc();
                    } else {
                        activityRef.get().setErrorMessage(null, R.string.error_update);
                    }
                } else {
                    activityRef.get().setErrorMessage(null, R.string.error_update);
                }
            } else {
                activityRef.get().setErrorMessage(null, R.string.error_edit_photo_mount);
            }
            // The editor's temporary output is removed whether or not the copy and request
            // succeeded.
            File tempFile = new File(imageUri.getPath());
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
        // A source outside the cache directory is kept, so only prepared copies are removed.
        if (oldPath != null) {
            File oldFile = new File(oldPath);
            String cacheDir = StorageManager.getInstance().pickCacheDir();
            if (oldFile.exists() && oldPath.startsWith(cacheDir)) {
                oldFile.delete();
            }
        }
    }

    /**
     * Builds a delete request for a calendar and sends code 5 with null whether or not the request
     * was built; a null request also shows an error naming the calendar.
     */
    public void selectCalendarForDelete(long id, String name) {
        calendarId = id;
        calendarName = name;
        String request = app.buildDeleteCalendarRequest(activityRef.get().getClass().
                getCanonicalName(), id);
        if (request == null) {
            String errorText = appContext.getString(R.string.msg_delete_calendar, calendarName);
            activityRef.get().setErrorMessage(errorText, -1);
        }
        callback.onActionResult(5, null);
    }

    /**
     * Starts cleaning a calendar, either photos only or photos and notes, with a progress message
     * naming the calendar. The store entry must exist, as its service-side id goes into the
     * request.
     */
    public void cleanCalendar(long id, String name, boolean photosOnly) {
        calendarId = id;
        calendarName = name;
        CalendarInfo calendarInfo = ModelRegistry.getInstance().
                getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
        String request = app.buildCleanCalendarRequest(activityRef.get().getClass().getCanonicalName(),
                calendarId, photosOnly, calendarInfo.calendarId);
        if (request == null) {
            String errorText = appContext.getString(R.string.error_clean_calendar, calendarName);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(photosOnly ? R.string.msg_clean_photos
                    : R.string.msg_clean_photos_notes, calendarName);
            activityRef.get().setPendingRequest(request, title, message);
        }
    }

    /**
     * Builds one request deleting the given item keys from a calendar; the progress message shows
     * items.size(), so three keys give a message with 3.
     */
    private void deleteSelectedItems(long calendarId, ArrayList<String> items) {
        CalendarInfo calendarInfo = ModelRegistry.getInstance().
                getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
        String request = app.buildDeleteItemsRequest(activityRef.get().getClass().
                getCanonicalName(), calendarId, items, calendarInfo.calendarId);
        if (request == null) {
            activityRef.get().setErrorMessage(null, R.string.error_delete_items);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(R.string.msg_delete_items, items.size());
            activityRef.get().setPendingRequest(request, title, message);
        }
    }

    /**
     * Copies the given items into calendar id, the target; its store entry, which must exist,
     * supplies the service-side id, and the count of items fills the progress message.
     */
    public void copyItems(long id, ArrayList<String> items) {
        CalendarInfo calendarInfo = ModelRegistry.getInstance().
                getCalendarStore((CursorModel.CursorModelListener) null).findEntry(id);
        String request = app.buildCopyItemsRequest(activityRef.get().getClass().
                getCanonicalName(), id, items, calendarInfo.calendarId);
        if (request == null) {
            activityRef.get().setErrorMessage(null, R.string.error_copy_items);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(R.string.msg_copy_items, items.size());
            activityRef.get().setPendingRequest(request, title, message);
        }
    }

    /**
     * Same as copyItems but builds a move request into the target calendar id.
     */
    public void moveItems(long id, ArrayList<String> items) {
        CalendarInfo calendarInfo = ModelRegistry.getInstance().
                getCalendarStore((CursorModel.CursorModelListener) null).findEntry(id);
        String request = app.buildMoveItemsRequest(activityRef.get().getClass().getCanonicalName(),
                id, items, calendarInfo.calendarId);
        if (request == null) {
            activityRef.get().setErrorMessage(null, R.string.error_move_items);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(R.string.msg_move_items, items.size());
            activityRef.get().setPendingRequest(request, title, message);
        }
    }

    /**
     * Saves edited note text directly through the application rather than as a queued request,
     * then logs old and new text and sends code 7 with the item id and new text. Surrounding
     * spaces are trimmed only from non-empty text, and null passes through unchanged.
     */
    private void updateNoteText(String afterConvert) {
        if (afterConvert != null && afterConvert.length() > 0) {
            afterConvert = afterConvert.trim();
        }
        // getCurrentCalendar must return a calendar, since its service-side id is read without a
        // check.
        CalendarInfo info = callback.getCurrentCalendar();
        boolean success = app.updateNoteValue(dayInfo.getId(), afterConvert, info.calendarId);
        if (!success) {
            activityRef.get().setErrorMessage(null, R.string.error_update);
        } else {
            // The old text comes from dayInfo, which still holds the note as it was copied before
            // editing.
            String oldValue = dayInfo.getNote();
            HashMap<String, String> extras = new HashMap<>();
            if (calendarName != null) {
                extras.put("name", calendarName);
            }
            if (skin != null) {
                extras.put("skin", skin);
            }
            extras.put("day", String.valueOf(day));
            if (afterConvert != null) {
                extras.put("value", afterConvert);
            }
            if (oldValue != null) {
                extras.put("extra", oldValue);
            }
            AnalyticsManager.getInstance(appContext).logEvent("edit note", extras);
            ServiceResult serviceResult = new ServiceResult();
            DayInfo.setId(serviceResult.extrasBundle, dayInfo.getId());
            DayInfo.setNote(serviceResult.extrasBundle, afterConvert);
            callback.onActionResult(7, serviceResult);
        }
    }

    /**
     * Wraps the chosen attribute in a fresh result and sends code 15; nothing is stored here.
     */
    private void setDayTitle(String attr) {
        ServiceResult serviceResult = new ServiceResult();
        DayInfo.setAttr(serviceResult.extrasBundle, attr);
        callback.onActionResult(15, serviceResult);
    }

    /**
     * Opens the album picker to add photos for a day, result code 3. A day of -1 becomes today and
     * a time of -1 the current hour and minute, so 09:30 gives 930. The packed day and time travel
     * in the model extras as target_day and target_time and come back in the picker's info bundle,
     * which case 3 reads.
     */
    public void startDatePhotoPicker(long calendarId, String calendarName, String skin, int day,
                                      int time, boolean withoutTime) {
        SoundPlayer.getInstance().playSound(6);
        Intent datePickerIntent = new Intent();
        datePickerIntent.setAction("com.brilaro.PhotoMemes.action.PICK_ALBUMS");
        Calendar cal = GregorianCalendar.getInstance();
        this.day = day;
        this.time = time;
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        long currentTime = System.currentTimeMillis();
        if (day == -1) {
            cal.setTimeInMillis(currentTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so month + 1 stores the usual one-based month.
            this.day = year * 10000 + (month + 1) * 100 + dayOfMonth;
            if (this.time == -1) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                this.time = hour * 100 + minute;
            }
        } else {
            if (this.time == -1) {
                cal.setTimeInMillis(currentTime);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                this.time = hour * 100 + minute;
            }
            int year = this.day / 10000;
            int month = (this.day / 100) % 100;
            int dayOfMonth = this.day % 100;
            // The Calendar is set from the packed day only for the title text; its time-of-day
            // fields keep the current clock value.
            cal.set(year, month - 1, dayOfMonth);
        }
        String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
        Bundle infoBundle = new Bundle();
        infoBundle.putInt("target_day", this.day);
        infoBundle.putInt("target_time", this.time);
        infoBundle.putLong("current_calendar", calendarId);
        infoBundle.putString("current_calendar_name", calendarName);
        infoBundle.putBoolean("time_only", withoutTime);
        // The parameter, not the field, picks the title, so a caller passing -1 gets the today
        // wording although the field now holds today's packed day.
        if (day != -1) {
            String message = appContext.getString(R.string.msg_media_for_day,
                    appContext.getString(R.string.photo), dateText);
            infoBundle.putString("title", message);
        } else {
            String message = appContext.getString(R.string.msg_media_for_today,
                    appContext.getString(R.string.photo));
            infoBundle.putString("title", message);
        }
        AlbumAdapter pickerModel = new AlbumAdapter(appContext);
        pickerModel.setExtras(infoBundle);
        ModelRegistry.getInstance().addView(pickerModel);
        datePickerIntent.putExtra("model_hash_code", pickerModel.hashCode());
        datePickerIntent.putExtra("skin", skin);
        datePickerIntent.putExtra("current_picker_mode", false);
        datePickerIntent.putExtra("title", infoBundle.getString("title"));
        String emptyTitle = appContext.getString(R.string.empty_picker);
        datePickerIntent.putExtra("empty_title", emptyTitle);
        activityRef.get().startActivityForResult(datePickerIntent, 3);
    }

    /**
     * Opens the follower picker for a calendar with request code 32, whose result branch only
     * reloads and unregisters the model. An editable calendar names the account state's sid as
     * owner; otherwise the owner stored on the calendar entry is used. The store entry must exist.
     */
    public void startFriendPicker(long calendarId) {
        CalendarInfo calendarInfo = ModelRegistry.getInstance().
                getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
        Intent intent = new Intent();
        intent.setAction("com.brilaro.PhotoMemes.action.SHOW_FRIEND_PICKER");
        intent.putExtra("skin", "default");
        String title = activityRef.get().getString(R.string.choose_friend);
        intent.putExtra("title", title);
        intent.putExtra("calendar_sid", calendarInfo.calendarId);
        if (calendarInfo.editable) {
            String accountId = CalendarModel.getInstance().getAccountState().getSid();
            intent.putExtra("owner", accountId);
        } else {
            intent.putExtra("owner", calendarInfo.owner);
        }
        intent.putExtra("current_album_id", calendarId);
        FollowerPickerModel friendModel = new FollowerPickerModel(appContext, calendarInfo);
        ModelRegistry.getInstance().addView(friendModel);
        intent.putExtra("model_hash_code", friendModel.hashCode());
        Bundle infoBundle = new Bundle();
        infoBundle.putLong("current_calendar", calendarId);
        infoBundle.putInt("action", 32);
        friendModel.setExtras(infoBundle);
        activityRef.get().startActivityForResult(intent, 32);
        activityRef.get().overridePendingTransition(R.anim.slide_up, R.anim.hold);
    }

    /**
     * Opens the photo picker on one calendar for copy (21), move (22) or delete (20); the action
     * doubles as the request code and is also stored in the model extras. target_calendar is the
     * calendar items go to, read back by cases 21 and 22. Any other action gets no title or empty
     * texts.
     */
    private void startPhotoPicker(int action, long newCalendarId, long currCalendarId,
                                  String currCalendarName, String skin, boolean showTab,
                                  boolean isCurrentCalendar, boolean deleteAfter, boolean multiMode) {
        DayPickerModel pickerModel = null;
        Intent pickerIntent = null;
        pickerIntent = new Intent();
        pickerIntent.setAction("com.brilaro.PhotoMemes.action.PICK_PHOTOS");
        pickerIntent.putExtra("skin", skin);
        pickerIntent.putExtra("current_album_id", currCalendarId);
        pickerModel = new DayPickerModel(appContext, currCalendarId, isCurrentCalendar, deleteAfter,
                multiMode, showTab);
        ModelRegistry.getInstance().addView(pickerModel);
        pickerIntent.putExtra("model_hash_code", pickerModel.hashCode());
        Bundle infoBundle = new Bundle();
        infoBundle.putLong("current_calendar", currCalendarId);
        infoBundle.putString("current_calendar_name", currCalendarName);
        infoBundle.putInt("action", action);
        infoBundle.putLong("target_calendar", newCalendarId);
        pickerModel.setExtras(infoBundle);
        if (action == 21) {
            String title = activityRef.get().getString(R.string.copy_to, currCalendarName);
            pickerIntent.putExtra("title", title);
            String msg = activityRef.get().getString(R.string.empty_copy_title);
            pickerIntent.putExtra("empty_title", msg);
        } else if (action == 22) {
            String title = activityRef.get().getString(R.string.move_to, currCalendarName);
            pickerIntent.putExtra("title", title);
            String msg = activityRef.get().getString(R.string.empty_move_title);
            pickerIntent.putExtra("empty_title", msg);
            msg = activityRef.get().getString(R.string.empty_move_description);
            pickerIntent.putExtra("empty_msg", msg);
        } else if (action == 20) {
            String msg = activityRef.get().getString(R.string.delete_items);
            pickerIntent.putExtra("title", msg);
            msg = activityRef.get().getString(R.string.empty_delete_title);
            pickerIntent.putExtra("empty_title", msg);
            msg = activityRef.get().getString(R.string.empty_delete_description);
            pickerIntent.putExtra("empty_msg", msg);
        }
        activityRef.get().startActivityForResult(pickerIntent, action);
        activityRef.get().overridePendingTransition(R.anim.slide_up, R.anim.hold);
    }

    /**
     * Validates and submits a calendar name. An empty name and a name already used by another
     * calendar are rejected with messages; a name over 20 characters is cut to its first 20 after
     * the availability check, so 25 characters become 20. id -1 means a new calendar and sends 1
     * instead of transitionEffects.
     */
    public void saveCalendar(long accountId, String calendarName, long id, int transitionEffects) {
        this.calendarId = id;
        this.calendarName = calendarName;
        if (calendarName.length() == 0) {
            activityRef.get().setErrorMessage(null, R.string.no_title_calendar_error);
        } else if (!app.isCalendarNameAvailable(calendarName, id)) {
            activityRef.get().setErrorMessage(null, R.string.duplicate_calendar_error);
        } else {
            if (calendarName.length() > 20) {
                this.calendarName = calendarName.substring(0, 20);
            }
            String request = app.buildCalendarRequest(activityRef.get().getClass().getCanonicalName(),
                    this.calendarName, accountId, id, id == -1 ?
                            1 : transitionEffects);
            if (request == null) {
                int msgId = (id == -1) ? R.string.create_calendar_error : R.string.update_calendar_error;
                activityRef.get().setErrorMessage(null, msgId);
            } else {
                String title = appContext.getString(R.string.title_progress_dialog);
                String message = null;
                if (id == -1) {
                    message = appContext.getString(R.string.msg_add_calendar, this.calendarName);
                } else {
                    message = appContext.getString(R.string.msg_edit_calendar, this.calendarName);
                }
                activityRef.get().setCurrentRequest(request);
            }
        }
    }

    /**
     * Builds the content values of a new note and submits them as the current request. attr is a
     * colon-separated layout:color:font:txt string; without one in extras the default built here
     * is used. A missing date or time is filled from the clock in the same way as in the starters.
     */
    private void addNoteEntry(String note, long calendarId, int date, int time, Bundle extras) {
        String attr = extras.getString("attr");
        if (attr == null)
            attr = String.format(Locale.US, "%s:%d:%s:txt", "note_3", -16777216, "default");
        String[] tokens = attr.split(":");
        String layoutName = tokens[0];
        String fontName = tokens[2];
        // Fewer than three fields throw ArrayIndexOutOfBoundsException, and a non-numeric second
        // field throws NumberFormatException.
        int color = Integer.valueOf(tokens[1]);
        long currentTime = System.currentTimeMillis();
        Calendar cal = GregorianCalendar.getInstance();
        if (date == -1 || time == -1) {
            cal.setTimeInMillis(currentTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            if (date == -1)
                date = year * 10000 + (month + 1) * 100 + dayOfMonth;
            if (time == -1) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                time = hour * 100 + minute;
            }
        }
        int year = date / 10000;
        int month = date / 100 % 100;
        int dayOfMonth = date % 100;
        int hour = time / 100;
        int minute = time % 100;
        cal.set(year, month - 1, dayOfMonth, hour, minute);
        // File names combine a random int, the current seconds, _text_ and the layout name, such
        // as 123_456_text_note_3.png and 123_456_text_note_3_thumb.png; updatePhotoFile later
        // splits names at _text_ to swap the layout. nextInt can be negative, giving a leading
        // minus sign.
        int randomId = new Random().nextInt();
        int seconds = (int) (currentTime / 1000L);
        String thumbnailName = String.format(Locale.US, "%d_%d%s%s_thumb.png",
                randomId, seconds, "_text_", layoutName);
        String fullName = String.format(Locale.US, "%d_%d%s%s.png",
                randomId, seconds, "_text_", layoutName);
        ContentValues values = new ContentValues();
        values.put("preview", thumbnailName);
        values.put("content", fullName);
        // Both path and attr carry the same layout string.
        values.put("path", attr);
        values.put("attr", attr);
        values.put("label", note);
        values.put("day", date);
        values.put("time", time);
        values.put("calendar", calendarId);
        // Type 3 marks a note, the value onAddEntryResult tests for.
        values.put("type", 3);
        String tags = extras.getString("tags");
        if (tags != null) {
            values.put("tags", tags);
        }
        String request = app.buildAddEntryRequest(activityRef.get().getClass().getCanonicalName(),
                values, extras.getBundle("alarm_info"));
        if (request == null) {
            String errorText = appContext.getString(R.string.error_new_entry,
                    appContext.getString(R.string.note));
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
            String message;
            if (date == -1) {
                message = appContext.getString(R.string.msg_media_for_today,
                        appContext.getString(R.string.note));
            } else {
                message = appContext.getString(R.string.msg_media_for_day,
                        appContext.getString(R.string.note), dateText);
            }
            activityRef.get().setCurrentRequest(request);
        }
    }

    /**
     * Submits an import of a whole album, given by bucketId, with the import tip as progress
     * title; a null request shows nothing.
     */
    private void startImportTask(long calendarId, String calendarName, long bucketId, boolean deleteAfter) {
        String request = app.buildImportRequest(activityRef.get().getClass().getCanonicalName(),
                calendarId, bucketId, deleteAfter);
        if (request != null) {
            String title = appContext.getString(R.string.import_tip);
            String message = appContext.getString(R.string.msg_import_photos, calendarName);
            activityRef.get().setPendingRequest(request, title, message);
        }
    }

    /**
     * Submits an import of the listed files into a calendar, with the same progress texts as
     * startImportTask; a null request shows nothing.
     */
    private void importSelectedPhotos(long calendarId, String calendarName,
                                      ArrayList<String> fileNames, boolean deleteAfter) {
        String request = app.buildImportPhotosRequest(activityRef.get().getClass().getCanonicalName(),
                calendarId, fileNames, deleteAfter);
        if (request != null) {
            String title = appContext.getString(R.string.import_tip);
            String message = appContext.getString(R.string.msg_import_photos, calendarName);
            activityRef.get().setPendingRequest(request, title, message);
        }
    }

    /**
     * Saves a description directly through the application, cut to 100 characters to match the
     * limit editMediaDescription gives the editor, so 130 characters become 100. It then logs the
     * change and sends code 6 with id and text; type 0 logs a photo event and any other type a
     * note event.
     */
    private void saveMediaDescription(long id, int type, String description) {
        if (description != null && description.length() > 100) {
            description = description.substring(0, 100);
        }
        CalendarInfo info = callback.getCurrentCalendar();
        boolean ok = app.updateDescription(id, description, info.calendarId);
        if (!ok) {
            activityRef.get().setErrorMessage(null, R.string.media_description_error);
        } else {
            String oldValue = this.oldValue;
            HashMap<String, String> extras = new HashMap<>();
            if (calendarName != null) {
                extras.put("name", calendarName);
            }
            if (skin != null) {
                extras.put("skin", skin);
            }
            extras.put("day", String.valueOf(day));
            if (description != null) {
                extras.put("value", description);
            }
            if (oldValue != null) {
                extras.put("extra", oldValue);
            }
            AnalyticsManager.getInstance(appContext).logEvent(type == 0 ?
                    "photo description" : "note description", extras);
            ServiceResult serviceResult = new ServiceResult();
            DayInfo.setId(serviceResult.extrasBundle, id);
            DayInfo.setDescription(serviceResult.extrasBundle, description);
            callback.onActionResult(6, serviceResult);
        }
    }

    /**
     * Submits photos for a calendar and logs analytics. tags only chooses the progress wording,
     * while tag goes into the request and decides with_tag; camera is logged as private. date -1
     * picks the today event names, and launched picks camera over photo names.
     */
    private void addPhotoEntry(long calendarId, String calendarName, ArrayList<String> photos,
                               int date,
                               int time, String tags, boolean camera, boolean deletePhoto,
                               String tag, boolean launched) {
        String request = app.buildAddPhotosRequest(activityRef.get().getClass().getCanonicalName(),
                photos, calendarId, date, time, camera, deletePhoto, tag);
        String msgId = appContext.getString(R.string.photo);
        if (request != null) {
            String title = appContext.getString(R.string.title_progress_dialog);
            String message;
            if (tags != null) {
                message = appContext.getString(R.string.msg_add_media, msgId, tags);
            } else {
                message = appContext.getString(R.string.msg_add_media_today, msgId);
            }
            activityRef.get().setCurrentRequest(request);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("name", calendarName);
            extras.put("delete", String.valueOf(deletePhoto));
            extras.put("with_tag", String.valueOf(tag != null));
            extras.put("time", String.valueOf(time));
            extras.put("private", String.valueOf(camera));
            if (date == -1) {
                AnalyticsManager.getInstance(appContext).logEvent(launched ? "camera today" :
                        "photo today", extras);
            } else {
                extras.put("day", String.valueOf(date));
                AnalyticsManager.getInstance(appContext).logEvent(launched ? "camera for" :
                        "photo for", extras);
            }
        } else {
            String errorText = appContext.getString(R.string.error_new_entry, msgId);
            activityRef.get().setErrorMessage(errorText, -1);
        }
    }

    /**
     * Builds the values of an audio entry, type 1, with the label as both content and path,
     * filling a missing date or time from the clock. extras must not be null, as its alarm_info
     * bundle is read directly.
     */
    public void addAudioEntry(String label, String attr, long calendarId,
                               int date, int time, String tags, Bundle extras) {
        int day;
        long currentTime = System.currentTimeMillis();
        Calendar cal = GregorianCalendar.getInstance();
        if (date == -1 || time == -1) {
            cal.setTimeInMillis(currentTime);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
            if (date == -1)
                date = year * 10000 + (month + 1) * 100 + day;
            if (time == -1) {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                time = hour * 100 + minute;
            }
        }
        int year = date / 10000;
        int month = date / 100 % 100;
        day = date % 100;
        int hour = time / 100;
        int minute = time % 100;
        // Sets the Calendar from the packed values for the formatted date text; a time of 1405
        // gives hour 14 and minute 5.
        cal.set(year, month - 1, day, hour, minute);
        ContentValues values = new ContentValues();
        values.put("content", label);
        values.put("path", label);
        values.put("attr", attr);
        values.put("day", date);
        values.put("time", time);
        values.put("calendar", calendarId);
        values.put("type", 1);
        if (tags != null) {
            values.put("tags", tags);
        }
        String request = app.buildAddEntryRequest(activityRef.get().getClass().getCanonicalName(),
                values, extras.getBundle("alarm_info"));
        if (request == null) {
            String errorText = appContext.getString(R.string.error_new_entry,
                    appContext.getString(R.string.audio));
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
            String message;
            if (date == -1) {
                message = appContext.getString(R.string.msg_media_for_today,
                        appContext.getString(R.string.audio));
            } else {
                message = appContext.getString(R.string.msg_media_for_day,
                        appContext.getString(R.string.audio), dateText);
            }
            activityRef.get().setCurrentRequest(request);
        }
    }

    /**
     * Opens the photo picker on the current calendar to copy items to targetCalendarId; copy never
     * deletes afterwards and shows no tab.
     */
    public void copyMediaToAlbum(long targetCalendarId, long currentCalendarId,
                                  String albumName, String skin) {
        boolean own = app.isOwnCalendar(currentCalendarId);
        startPhotoPicker(21, targetCalendarId, currentCalendarId, albumName, skin,
                false, own, false, false);
    }

    /**
     * Opens the photo picker to move items to targetCalendarId; deleteAfter is set when the
     * current calendar is not the user's own by isOwnCalendar.
     */
    public void moveMediaToAlbum(long targetCalendarId, long currentCalendarId,
                                  String albumName, String skin) {
        boolean own = app.isOwnCalendar(currentCalendarId);
        startPhotoPicker(22, targetCalendarId, currentCalendarId, albumName, skin,
                true, own, !own, false);
    }

    /**
     * Uses the same calendar as source and target, with request code 20 so case 20 deletes the
     * picked items.
     */
    public void deleteMediaFromAlbum(long calendarId, String albumName, String skin) {
        boolean own = app.isOwnCalendar(calendarId);
        startPhotoPicker(20, calendarId, calendarId, albumName, skin,
                true, own, !own, false);
    }

    /**
     * Opens the note editor, request code 12, for a new note. day and time default to today and
     * now; the info bundle carries the packed values and the layout from the default_note
     * preference, so case 12 can build the entry with addNoteEntry.
     */
    public void addNote(long calendarId, String calendarName, String skin,
                         int day, int time, boolean newPhoto) {
        SoundPlayer.getInstance().playSound(3);
        app.setProgressActive(true);
        this.day = day;
        this.time = time;
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        app.getLastLocation();
        long currentTime = System.currentTimeMillis();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        this.day = day;
        this.time = time;
        if (this.day == -1)
            this.day = year * 10000 + (month + 1) * 100 + dayOfMonth;
        if (this.time == -1) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            this.time = hour * 100 + minute;
        }
        int year2 = this.day / 10000;
        int month2 = (this.day / 100) % 100;
        int dayOfMonth2 = this.day % 100;
        int hour2 = this.time / 100;
        int minute2 = this.time % 100;
        // Seconds are set to 0 so the formatted date depends only on the chosen minute.
        cal.set(year2, month2 - 1, dayOfMonth2, hour2, minute2, 0);
        String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
        String message;
        // The parameter decides the wording: -1 gives the today title even though the field now
        // holds today's day.
        if (day == -1) {
            message = appContext.getString(R.string.msg_media_for_today,
                    appContext.getString(R.string.note));
        } else {
            message = appContext.getString(R.string.msg_media_for_day,
                    appContext.getString(R.string.note), dateText);
        }
        Intent intent = new Intent();
        intent.setAction("com.brilaro.PhotoMemes.action.EDIT_NOTE");
        intent.putExtra("title", message);
        intent.putExtra("skin", skin);
        intent.putExtra("calendar", calendarId);
        intent.putExtra("editing", false);
        intent.putExtra("type", 3);
        intent.putExtra("_id", -1L);
        // A new note allows 1000 characters, the larger of the two limits editNoteText uses.
        intent.putExtra("max", 1000);
        intent.putExtra("show_action", true);
        Bundle bundle = new Bundle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The same default layout string that addNoteEntry builds when no attr is present.
        String preference = String.format(Locale.US, "note_3:%d:default:txt", -16777216);
        String noteAttr = prefs.getString("default_note", preference);
        bundle.putString("attr", noteAttr);
        bundle.putInt("day", this.day);
        bundle.putInt("time", this.time);
        bundle.putBoolean("time_only", newPhoto);
        intent.putExtra("info", bundle);
        activityRef.get().startActivityForResult(intent, 12);
    }

    /**
     * Hands the file, message and wallpaper flag to the application together with the activity.
     */
    public void saveMediaCopy(String url, String message, boolean wallpaper) {
        app.sharePhoto(activityRef.get(), url, message, wallpaper);
    }

    /**
     * Opens the note editor, code 12, on an existing note with editing true, so case 12 sends the
     * result to updateNoteText. The limit is 300 characters when both screen dimensions are under
     * 1024 pixels and 1000 otherwise, so 800 by 1280 counts as large.
     */
    public void editNoteText(long calendarId, String calendarName, String skin,
                              DayInfo selectedDay) {
        day = selectedDay.getDay();
        time = selectedDay.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(selectedDay.getBundle());
        Intent intent = new Intent();
        intent.setAction("com.brilaro.PhotoMemes.action.EDIT_NOTE");
        intent.putExtra("title", appContext.getString(R.string.description_edit_note));
        intent.putExtra("skin", skin);
        intent.putExtra("calendar", calendarId);
        intent.putExtra("editing", true);
        String noteText = dayInfo.getNote();
        intent.putExtra("value", noteText);
        int maxChars;
        if (ScreenLayout.widthPx < 1024 && ScreenLayout.heightPx < 1024)
            maxChars = 300;
        else
            maxChars = 1000;
        intent.putExtra("max", maxChars);
        activityRef.get().startActivityForResult(intent, 12);
    }

    /**
     * Opens the text editor, request code 13, to describe a photo (type 0) or a note; the limit of
     * 100 matches the cut in saveMediaDescription. An id of -1 shows an empty-photo message
     * instead.
     */
    public void editMediaDescription(long calendarId, String calendarName, String skin,
                                      long id, int type, int date, String oldValue) {
        if (id != -1L) {
            this.calendarId = calendarId;
            this.calendarName = calendarName;
            this.skin = skin;
            coverId = id;
            mediaType = type;
            day = date;
            Intent intent = new Intent();
            intent.setAction("com.brilaro.PhotoMemes.action.EDIT_NOTE");
            String title = appContext.getString(R.string.title_media_description,
                    type == 0 ? appContext.getString(R.string.photo) : appContext.getString(R.string.note));
            intent.putExtra("title", title);
            intent.putExtra("value", oldValue);
            intent.putExtra("max", 100);
            intent.putExtra("skin", skin);
            intent.putExtra("calendar", calendarId);
            intent.putExtra("editing", false);
            intent.putExtra("type", type);
            intent.putExtra("_id", id);
            activityRef.get().startActivityForResult(intent, 13);
        } else {
            activityRef.get().showErrorMessage(null, R.string.msg_empty_photo);
        }
    }

    /**
     * Submits new rendered file names for a note after a layout change. oldPath must contain
     * _text_, otherwise indexOf gives -1 and substring throws. For example
     * .../123_456_text_note_3.png with attr note_5:... gives .../123_456_text_note_5.png and
     * .../123_456_text_note_5_thumb.png.
     */
    public void updatePhotoFile(String oldPath, String oldPreview, String attr, long id) {
        CalendarInfo info = callback.getCurrentCalendar();
        String[] attrParts = attr.split(":");
        int idx = oldPath.indexOf("_text_");
        String contentPath = String.format(Locale.US, "%s%s%s.png",
                oldPath.substring(0, idx), "_text_", attrParts[0]);
        String thumbPath = String.format(Locale.US, "%s%s%s_thumb.png",
                oldPath.substring(0, idx), "_text_", attrParts[0]);
        String request = app.buildMediaPathRequest(activityRef.get().getClass().getCanonicalName(),
                contentPath, thumbPath, attr, id, info.calendarId);
        if (request == null) {
            activityRef.get().setErrorMessage(null, R.string.error_update);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = (String) appContext.getString(R.string.progress_update_item);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
        }
    }

    /**
     * Submits a tag update for the given item's id; the error text takes the item kind from the
     * dayInfo field, not from the argument.
     */
    public void updateMediaTags(DayInfo day, ArrayList<String> tags) {
        CalendarInfo info = callback.getCurrentCalendar();
        String request = app.buildUpdateItemRequest(activityRef.get().getClass().getCanonicalName(),
                day.getId(), tags, info.calendarId);
        if (request == null) {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.error_update_item, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = (String) appContext.getString(R.string.progress_update_item);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
        }
    }

    /**
     * Prepares the audio dialog arguments: calendar, packed day and time with today and now for
     * -1, time_only and a title. When checkSelfPermission returns 0,
     * PackageManager.PERMISSION_GRANTED, the dialog opens at once; otherwise the bundle waits in
     * pendingAudioBundle for showAudioDialog while the permission is requested.
     */
    public void recordAudio(long calendarId, String calendarName, String skin,
                             int day, int time, boolean newNote) {
        SoundPlayer.getInstance().playSound(5);
        app.setProgressActive(true);
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        app.getLastLocation();
        long currentTime = System.currentTimeMillis();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        this.day = day;
        this.time = time;
        if (this.day == -1)
            this.day = year * 10000 + (month + 1) * 100 + dayOfMonth;
        if (this.time == -1) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            this.time = hour * 100 + minute;
        }
        int year2 = this.day / 10000;
        int month2 = (this.day / 100) % 100;
        int dayOfMonth2 = this.day % 100;
        cal.set(year2, month2 - 1, dayOfMonth2, this.time / 100, this.time % 100, 0);
        String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
        String message = null;
        if (day == -1) {
            message = appContext.getString(R.string.msg_media_for_today, appContext.getString(R.string.audio));
        } else {
            message = appContext.getString(R.string.msg_media_for_day,
                    appContext.getString(R.string.audio), dateText);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("calendar", this.calendarId);
        bundle.putInt("day", this.day);
        bundle.putInt("time", this.time);
        bundle.putBoolean("time_only", newNote);
        bundle.putString("title", message);
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.RECORD_AUDIO") == 0) {
            pendingAudioBundle = null;
            AudioDialog dialog = new AudioDialog();
            dialog.setArguments(bundle);
            activityRef.get().showFragment(dialog, "audio dialog");
        } else {
            pendingAudioBundle = bundle;
            activityRef.get().requestMissingPermissions(new String[]{"android.permission.RECORD_AUDIO"}, (String) null);
        }
    }

    /**
     * Writes the action context under keys that restoreState reads back; optional values are
     * written only when non-null, so restoreState sees absent ones as null. The media URI is
     * reduced to its trailing numeric id.
     */
    public void saveState(Bundle outState) {
        if (newMediaUri != null) {
            long newMediaId = ContentUris.parseId(newMediaUri);
            outState.putLong("new_media_id", newMediaId);
        }
        if (calendarName != null) {
            outState.putString("current_calendar_name", calendarName);
        }
        outState.putLong("current_calendar", calendarId);
        outState.putInt("current_day", day);
        outState.putInt("target_time", time);
        if (skin != null) {
            outState.putString("calendar_skin", skin);
        }
        outState.putLong("current_cover_id", coverId);
        if (oldValue != null) {
            outState.putString("old_value", oldValue);
        }
        outState.putInt("current_type", mediaType);
        dayInfo.saveCurrentDay(outState);
        if (newPhotoPath != null) {
            outState.putString("new_photo_path", newPhotoPath);
        }
        if (pendingAudioBundle != null) {
            outState.putBundle("com.brilaro.PhotoMemes.doAudio", pendingAudioBundle);
        }
    }

    /**
     * Prepares a photo for the editor. A URL containing edited_ is used directly as a local file
     * by startPhotoEditor; otherwise a preview is requested for the URL if it starts with http, or
     * for the local path, with -1 and type 9, and handleMessage starts the editor when the
     * prepared image arrives.
     */
    public void editPhoto(long calendarId, String calendarName, String skin, DayInfo selectedDay) {
        day = selectedDay.getDay();
        time = selectedDay.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(selectedDay.getBundle());
        String url = selectedDay.getUrl();
        String path = selectedDay.getPath();
        if (url.indexOf("edited_") >= 0) {
            startPhotoEditor(url);
        } else {
            String key = url.startsWith("http") ? url : path;
            String request = app.buildPreviewRequest(activityRef.get().getClass().getCanonicalName(),
                    key, -1, 9);
            if (request != null) {
                String title = (String) activityRef.get().getString(R.string.in_progress);
                String message = (String) activityRef.get().getString(R.string.prepare_image);
                activityRef.get().setPendingRequest(request, title, message);
            } else {
                activityRef.get().setErrorMessage(null, R.string.error_edit_read);
            }
        }
    }

    /**
     * Requests a prepared copy of the item's path with 960 and type 25; handleMessage shares that
     * copy with sharePhoto when it arrives.
     */
    public void editPhotoImage(DayInfo day) {
        dayInfo.copyFromBundle(day.getBundle());
        String request = app.buildPreviewRequest(activityRef.get().getClass().getCanonicalName(),
                day.getPath(), 960, 25);
        if (request != null) {
            String title = (String) activityRef.get().getString(R.string.in_progress);
            String message = (String) activityRef.get().getString(R.string.prepare_image);
            activityRef.get().setPendingRequest(request, title, message);
        } else {
            activityRef.get().setErrorMessage(null, R.string.error_edit_read);
        }
    }

    /**
     * Delegates the zoom animation to the animator; it must not be called after release.
     */
    public void renderView(View source, ViewGroup target, int maxSize, int days, int frame, int w, long duration,
                            Bundle extras) {
        photoHelper.animateFromPoint(source, target, maxSize, days, frame, w, duration, extras);
    }

    /**
     * Only photos, type 0, are handled and other types do nothing. The request asks for a prepared
     * image with type 26, which handleMessage passes to exportToMediaStore.
     */
    public void saveMediaToGallery(DayInfo day) {
        String previewKey = day.getUrl();
        if (day.getType() == 0) {
            String request = app.buildPreviewRequest(activityRef.get().getClass().getCanonicalName(),
                    previewKey, -1, 26);
            if (request != null) {
                String title = (String) activityRef.get().getString(R.string.in_progress);
                String message = (String) activityRef.get().getString(R.string.prepare_image);
                activityRef.get().setPendingRequest(request, title, message);
            } else {
                app.showMessage(R.string.error_save_gallery, true, 0);
            }
        }
    }

    /**
     * Mirrors saveState. Missing calendar, day and time fall back to -1, while cover id and media
     * type fall back to 0; the media URI is rebuilt on the external images table only when an id
     * was saved.
     */
    public void restoreState(Bundle inState) {
        long mediaId = -1;
        if (inState.containsKey("new_media_id")) {
            mediaId = inState.getLong("new_media_id");
            newMediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.
                    EXTERNAL_CONTENT_URI, mediaId);
        }
        calendarName = inState.getString("current_calendar_name");
        calendarId = inState.getLong("current_calendar", -1);
        day = inState.getInt("current_day", -1);
        time = inState.getInt("target_time", -1);
        skin = inState.getString("calendar_skin");
        coverId = inState.getLong("current_cover_id");
        oldValue = inState.getString("old_value");
        mediaType = inState.getInt("current_type");
        dayInfo.loadCurrentDay(inState);
        newPhotoPath = inState.getString("new_photo_path");
        pendingAudioBundle = inState.getBundle("com.brilaro.PhotoMemes.doAudio");
    }

    /**
     * Submits removal of the reminder tied to the item, whose id is sent both as a long and as its
     * decimal string, with the type as mimetype. The error text takes the kind from the dayInfo
     * field.
     */
    public void deleteAlarm(DayInfo day) {
        Bundle params = new Bundle();
        params.putLong("media", day.getId());
        params.putString("key", String.valueOf(day.getId()));
        params.putInt("mimetype", day.getType());
        String request = app.buildDeleteAlarmRequest(activityRef.get().getClass()
                .getCanonicalName(), params);
        if (request == null) {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.error_update_item, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = (String) appContext.getString(R.string.progress_delete_alarm);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
        }
    }

    public void deleteFromMediaStore(DayInfo day) {
        String request = app.buildDeleteFromMediaStoreRequest(activityRef.get().getClass().getCanonicalName(),
                day.getBundle());
        if (request != null) {
            String title = activityRef.get().getString(R.string.in_progress);
            String message = activityRef.get().getString(R.string.progress_deleting_from_media_store);
            activityRef.get().setPendingRequest(request, title, message);
            AnalyticsManager.getInstance(appContext).logEvent("delete from media store", null);
        } else {
            app.showMessage(R.string.error_deleting_from_media_store, true, 1);
        }
    }

    /**
     * Maps the item type to the service's type code: a note 3 becomes 2, a photo 0 becomes 1, and
     * audio 1 becomes 3. Note thumbnails ending in _10_thumb use the _bk variant. Long.valueOf
     * throws if getMedia is not a number.
     * The reminder's day, time and text are those of the picker's nested alarm_info.
     */
    public void updateMediaItem(DayInfo day, long calendar, Bundle info) {
        info.putAll(info.getBundle("alarm_info"));
        info.putLong("media", day.getId());
        String url = null;
        int type = day.getType();
        if (type == 3) {
            url = day.getPreview();
            url = ScreenLayout.toResourceUri(url);
            if (url.endsWith("_10_thumb"))
                url = url.replaceFirst("_10_thumb", "_10_thumb_bk");
            info.putInt("type", 2);
        } else if (type == 0) {
            url = day.getPreview();
            info.putInt("type", 1);
        } else if (type == 1) {
            url = "resource:alert";
            info.putInt("type", 3);
        }
        info.putLong("calendar", calendar);
        info.putString("thumb", url);
        info.putLong("media_id", Long.valueOf(day.getMedia()));
        String request = app.buildItemRequest(activityRef.get().getClass().getCanonicalName(), info);
        if (request == null) {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.error_update_item, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = (String) appContext.getString(R.string.progress_update_item);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
        }
    }

    /**
     * Shows a ListPickerFragment with the caller's arguments under the tag note layout dialog.
     */
    public void showNoteDialog(Bundle arguments) {
        ListPickerFragment dialog = new ListPickerFragment();
        dialog.setArguments(arguments);
        activityRef.get().showFragment(dialog, "note layout dialog");
    }

    /**
     * Shows a SlideShowFragment with the caller's arguments under the tag tag dialog.
     */
    public void showTagDialog(Bundle arguments) {
        SlideShowFragment dialog = new SlideShowFragment();
        dialog.setArguments(arguments);
        activityRef.get().showFragment(dialog, "tag dialog");
    }

    /**
     * Shows a PickerFragment with the caller's arguments under the tag alarm dialog.
     */
    public void showAlarmDialog(Bundle arguments) {
        PickerFragment dialog = new PickerFragment();
        dialog.setArguments(arguments);
        activityRef.get().showFragment(dialog, "alarm dialog");
    }

    /**
     * Checks free space in the writable thumbnail directory before requesting that the item's
     * original photo be restored; on submission it logs the calendar name, skin and day.
     */
    public void restoreOriginal(long calendarId, String calendarName, String skin, DayInfo day) {
        this.day = day.getDay();
        this.time = day.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(day.getBundle());
        String storagePath = StorageManager.getInstance().getWritableThumbDir();
        if (!StorageManager.getInstance().hasFreeSpace(storagePath)) {
            activityRef.get().setErrorMessage(null, R.string.error_restore_photo_space);
        } else {
            CalendarInfo calendarInfo = ModelRegistry.getInstance()
                    .getCalendarStore((CursorModel.CursorModelListener) null).findEntry(this.calendarId);
            String request = app.buildRestoreRequest(activityRef.get().getClass().getCanonicalName(),
                    dayInfo.getId(), this.calendarId, calendarInfo.calendarId);
            if (request == null) {
                activityRef.get().setErrorMessage(null, R.string.error_restore);
            } else {
                String title = (String) appContext.getString(R.string.title_progress_dialog);
                String message = (String) appContext.getString(R.string.msg_restore_original);
                activityRef.get().setCurrentRequest(request);
                app.showMessage(message, true, 1);
                HashMap<String, String> bundle = new HashMap<>();
                bundle.put("name", this.calendarName);
                bundle.put("skin", this.skin);
                bundle.put("day", String.valueOf(this.day));
                AnalyticsManager.getInstance(appContext).logEvent("restore photo", bundle);
            }
        }
    }

    /**
     * Submits removal of the selected item with a clone of its bundle and the caller's extra
     * bundle; the progress message names the item kind and its formatted date.
     */
    public void removeMedia(long calendarId, String calendarName, String skin, DayInfo day,
                             Bundle bundle) {
        this.day = day.getDay();
        time = day.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(day.getBundle());
        CalendarInfo calendarInfo = ModelRegistry.getInstance()
                .getCalendarStore((CursorModel.CursorModelListener) null).findEntry(calendarId);
        String request = app.buildRemoveMediaRequest(activityRef.get().getClass().getCanonicalName(),
                this.calendarId, (Bundle) dayInfo.getBundle().clone(), bundle,
                calendarInfo.calendarId);
        if (request == null) {
            String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                    : appContext.getString(R.string.note).toLowerCase();
            String errorText = appContext.getString(R.string.delete_media_error, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = (String) appContext.getString(R.string.title_progress_dialog);
            String message = (String) appContext.getString(R.string.msg_remove_media, dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase() :
                    appContext.getString(R.string.note).toLowerCase(), day.formatDate(appContext));
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
        }
    }

    /**
     * Submits moving an item to newDate, which uses the packed year * 10000 + month * 100 + day
     * form. Analytics logs the new day as value and the old one, from the day field set just
     * above, as extra.
     */
    public void changeMediaDate(long calendarId, String calendarName, String skin, int newDate,
                                DayInfo selectedDay, Bundle current) {
        day = selectedDay.getDay();
        time = selectedDay.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(selectedDay.getBundle());
        CalendarInfo calendarInfo = ModelRegistry.getInstance()
                .getCalendarStore((CursorModel.CursorModelListener) null).findEntry(this.calendarId);
        String request = app.buildChangeDateRequest(activityRef.get().getClass().getCanonicalName(),
                this.calendarId, (Bundle) dayInfo.getBundle().clone(), current, newDate, calendarInfo.calendarId);
        String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                : appContext.getString(R.string.note).toLowerCase();
        if (request == null) {
            String errorText = appContext.getString(R.string.update_date_error, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(R.string.msg_edit_photo, typeText);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("name", this.calendarName);
            extras.put("skin", this.skin);
            extras.put("value", String.valueOf(newDate));
            extras.put("extra", String.valueOf(day));
            AnalyticsManager.getInstance(appContext).logEvent(dayInfo.getType() == 0 ? "photo date" : "note date",
                    extras);
        }
    }

    /**
     * Submits a new time for an item; replacedDay is optional and, when given, a clone of its
     * bundle goes with the request. Analytics logs newTime as value and the item's old time from
     * dayInfo as extra.
     */
    void changeMediaTime(long calendarId, String calendarName, String skin, int newTime,
                         DayInfo selectedDay, DayInfo replacedDay) {
        day = selectedDay.getDay();
        time = selectedDay.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(selectedDay.getBundle());
        CalendarInfo calendarInfo = ModelRegistry.getInstance()
                .getCalendarStore((CursorModel.CursorModelListener) null).findEntry(this.calendarId);
        String request = app.buildChangeTimeRequest(activityRef.get().getClass().getCanonicalName(),
                newTime, dayInfo.getId(), this.calendarId,
                replacedDay != null ? (Bundle) replacedDay.getBundle().clone() : null, calendarInfo.calendarId);
        String typeText = dayInfo.getType() == 0 ? appContext.getString(R.string.photo).toLowerCase()
                : appContext.getString(R.string.note).toLowerCase();
        if (request == null) {
            String errorText = appContext.getString(R.string.update_media_time_error, typeText);
            activityRef.get().setErrorMessage(errorText, -1);
        } else {
            String title = appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(R.string.msg_edit_photo, typeText);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("name", this.calendarName);
            extras.put("skin", this.skin);
            extras.put("value", String.valueOf(newTime));
            extras.put("extra", String.valueOf(dayInfo.getTime()));
            AnalyticsManager.getInstance(appContext).logEvent(dayInfo.getType() == 0 ? "photo timestamp"
                    : "note timestamp", extras);
        }
    }

    /**
     * Submits the selected item as cover, passing its id, the id found in current and whether
     * current's manual value is above 0.
     */
    void setCoverPhoto(long calendarId, String calendarName, String skin,
                               DayInfo selectedDay, Bundle current) {
        day = selectedDay.getDay();
        time = selectedDay.getTime();
        this.calendarId = calendarId;
        this.calendarName = calendarName;
        this.skin = skin;
        dayInfo.copyFromBundle(selectedDay.getBundle());
        CalendarInfo calendarInfo = ModelRegistry.getInstance()
                .getCalendarStore((CursorModel.CursorModelListener) null).findEntry(this.calendarId);
        String request = app.buildCoverRequest(activityRef.get().getClass().getCanonicalName(),
                dayInfo.getId(), DayInfo.getId(current),
                DayInfo.getManual(current) > 0, calendarInfo.calendarId);
        if (request == null) {
            activityRef.get().setErrorMessage(null, R.string.cover_photo_error);
        } else {
            String dateText = selectedDay.formatDate(appContext);
            String title = appContext.getString(R.string.title_progress_dialog);
            String message = appContext.getString(R.string.msg_cover_photo, dateText);
            activityRef.get().setCurrentRequest(request);
            app.showMessage(message, true, 1);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("name", this.calendarName);
            extras.put("day", dateText);
            extras.put("skin", this.skin);
            AnalyticsManager.getInstance(appContext).logEvent(dayInfo.
                    getType() == 0 ? "set photo cover" : "set note cover", extras);
        }
    }

    /**
     * Starts a camera capture. It checks space in the storage chosen by the private_photo
     * preference, creates an empty output file, fixes the target day and time, and for non-private
     * photos inserts a MediaStore row for the camera to write into; with the camera permission it
     * starts the capture with request code 4, otherwise it requests the permission.
     */
    public void capturePhoto(long calendarId, String calendarName, String skin,
                              int day, int time, boolean newPhoto) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityRef.get());
        boolean writePrivate = prefs.getBoolean("private_photo", false);
        String storagePath = StorageManager.getInstance().getStoragePath(writePrivate);
        // A null storage path counts the same as no free space.
        if (storagePath == null || !StorageManager.getInstance().hasFreeSpace(storagePath)) {
            activityRef.get().setErrorMessage(null, R.string.error_no_space);
        } else {
            SoundPlayer.getInstance().playSound(4);
            File output = null;
            try {
                // The file is created before the camera runs so its path and name exist for
                // newPhotoPath and for the MediaStore row.
                String path = PhotoDatabase.buildMediaPath(0, 0L, false, storagePath);
                output = new File(path);
                output.getParentFile().mkdirs();
                output.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                output = null;
            }
            if (output == null || !output.exists()) {
                activityRef.get().setErrorMessage(null, R.string.error_create_photo);
                if (output != null && output.exists())
                    output.delete();
            } else {
                app.setProgressActive(true);
                newPhotoPath = output.getAbsolutePath();
                Location location = null;
                Calendar cal = GregorianCalendar.getInstance();
                long currentTime = System.currentTimeMillis();
                this.day = day;
                this.time = time;
                if (this.day == -1) {
                    cal.setTimeInMillis(currentTime);
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                    this.day = year * 10000 + (month + 1) * 100 + dayOfMonth;
                    if (this.time == -1) {
                        cal.setTimeInMillis(currentTime);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        this.time = hour * 100 + minute;
                    }
                } else {
                    if (this.time == -1) {
                        cal.setTimeInMillis(currentTime);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        this.time = hour * 100 + minute;
                    }
                    int year = this.day / 10000;
                    int month = (this.day / 100) % 100;
                    int dayOfMonth = this.day % 100;
                    cal.set(year, month - 1, dayOfMonth);
                }
                String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
                location = app.getLastLocation();
                // Non-private photos get a MediaStore row and the camera writes through its URI;
                // private photos keep newMediaUri null and the camera writes to the file.
                if (!writePrivate) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "PhotoMemes image");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.Media.DATE_TAKEN, currentTime);
                    values.put(MediaStore.Images.Media.DESCRIPTION,
                            "Image capture by camera for PhotoMemes");
                    if (android.os.Build.VERSION.SDK_INT >= 29) {
                        // Since scoped storage the MediaStore makes the file from its name and folder.
                        output.delete();
                        // The row gets the file's name and sits under Pictures in a folder named
                        // like the file's parent folder.
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, output.getName());
                        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES + "/" + output.getParentFile().getName());
                    } else {
                        // Before API 29 the row points at the file path directly.
                        values.put(MediaStore.Images.Media.DATA, newPhotoPath);
                    }
                    if (location != null) {
                        values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
                        values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
                    }
                    newMediaUri = appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    newMediaUri = null;
                }
                // The camera starts only when it has a target: the private file, or a MediaStore
                // row that was inserted.
                if (writePrivate || newMediaUri != null) {
                    this.calendarId = calendarId;
                    this.calendarName = calendarName;
                    this.skin = skin;
                    // Without the permission the calendar fields are already set, so
                    // launchCameraIntent can start the camera later from the stored newMediaUri or
                    // newPhotoPath.
                    if (ContextCompat.checkSelfPermission(appContext, "android.permission.CAMERA") == 0) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (newMediaUri != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, newMediaUri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
                        }
                        intent.putExtra("android.intent.extra.videoQuality", 1);
                        activityRef.get().startActivityForResult(intent, 4);
                    } else {
                        activityRef.get().requestMissingPermissions(new String[]{"android.permission.CAMERA"}, (String) null);
                    }
                } else {
                    activityRef.get().setErrorMessage(null, R.string.error_create_photo);
                    output.delete();
                }
            }
        }
    }

    /**
     * Starts the capture again for the target capturePhoto stored, preferring the MediaStore URI;
     * with neither set it does nothing.
     */
    public void launchCameraIntent() {
        if (newPhotoPath != null || newMediaUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (newMediaUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, newMediaUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newPhotoPath)));
            }
            intent.putExtra("android.intent.extra.videoQuality", 1);
            activityRef.get().startActivityForResult(intent, 4);
        }
    }

    /**
     * Opens the zoom screen on all items, starting at the selected one. The position counts items
     * before the first id match, so ids 5, 7, 9 with 7 selected give 1; with no match it equals
     * the list size.
     */
    public void zoomPhoto(ArrayList<DayInfo> days, DayInfo selectedDay, View view, int modelHash) {
        long selectedId = selectedDay.getId();
        Iterator<DayInfo> iterator = days.iterator();
        int position = 0;
        while (iterator.hasNext() && iterator.next().getId() != selectedId) {
            position++;
        }
        ImageFetcher.setDiskCacheEnabled(false);
        Intent intent = new Intent();
        intent.setAction("com.brilaro.PhotoMemes.action.ZOOM_PHOTO");
        ArrayList<Bundle> dayBundles = new ArrayList<>();
        for (DayInfo info : days) {
            dayBundles.add(info.getBundle());
        }
        intent.putParcelableArrayListExtra("data", dayBundles);
        intent.putExtra("pos", position);
        intent.putExtra("model_hash", modelHash);
        activityRef.get().startActivityForResult(intent, 17);
        activityRef.get().overridePendingTransition(R.anim.zoom_enter, R.anim.hold);
    }

    /**
     * Dispatches activity results by request code and returns true for every listed code, even
     * when data is null, because each break reaches the final return true; only unknown codes
     * return false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3: {
                if (data != null) {
                    // Picker branches first reload and unregister the list model registered when
                    // the picker opened, for confirmed and cancelled results alike.
                    int requestId = data.getIntExtra("model_hash_code", 0);
                    if (requestId != 0) {
                        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().
                                getView(requestId);
                        model.reloadAll();
                        ModelRegistry.getInstance().removeView(requestId);
                    }
                    if (resultCode == BaseActivity.RESULT_OK) {
                        ArrayList<String> photosToImport = data.getStringArrayListExtra(
                                "com.brilaro.PhotoMemes.gui.PickOldPhotos");
                        Bundle info = data.getBundleExtra("info");
                        boolean deleteAfter = data.getBooleanExtra("delete_after", false);
                        int day = info.getInt("target_day", -1);
                        int time = info.getInt("target_time", -1);
                        String tagText = null;
                        ArrayList<String> tags = info.getStringArrayList("tags");
                        // Tags are joined with commas, so a and b become a,b; no tags leaves
                        // tagText null.
                        if (tags != null && tags.size() > 0) {
                            StringBuilder builder = new StringBuilder();
                            for (String tag : tags) {
                                if (builder.length() > 0)
                                    builder.append(',');
                                builder.append(tag);
                            }
                            tagText = builder.toString();
                        }
                        String message = info.getString("title");
                        // The picker title becomes addPhotoEntry's tags argument, which only
                        // shapes the progress text.
                        addPhotoEntry(info.getLong("current_calendar", -1L),
                                info.getString("current_calendar_name"),
                                photosToImport, day, time, message, false, deleteAfter,
                                tagText, false);
                    }
                    return true;
                }
            }
            break;
            case 4: {
                if (resultCode == BaseActivity.RESULT_OK) {
                    ArrayList<String> photos = new ArrayList<String>();
                    // The photo is named by its MediaStore id as a decimal string when a row
                    // exists, or by file path for private captures.
                    if (newMediaUri != null) {
                        photos.add(String.valueOf(ContentUris.parseId(newMediaUri)));
                    } else {
                        photos.add(newPhotoPath);
                    }
                    Calendar cal = GregorianCalendar.getInstance();
                    int year = day / 10000;
                    int month = (day / 100) % 100;
                    int dayOfMonth = day % 100;
                    // day is the field set by capturePhoto, in packed form; the Calendar built
                    // from it only feeds the message text.
                    cal.set(year, month - 1, dayOfMonth);
                    String dateText = MemeUtils.formatTimestamp(appContext, cal.getTimeInMillis());
                    // camera is true exactly for private captures, which have no MediaStore row;
                    // launched true selects the camera analytics names.
                    addPhotoEntry(this.calendarId, this.calendarName, photos, day,
                            time, dateText, newMediaUri == null, false, null, true);
                } else {
                    // On cancel both the empty MediaStore row and the empty file are removed and
                    // the targets cleared, so launchCameraIntent has nothing left to start.
                    if (newMediaUri != null) {
                        appContext.getContentResolver().delete(newMediaUri, null, null);
                    }
                    if (newPhotoPath != null) {
                        File output = new File(newPhotoPath);
                        if (output.exists())
                            output.delete();
                    }
                    newMediaUri = null;
                    newPhotoPath = null;
                }
                // Progress, switched on in capturePhoto, is switched off for both outcomes.
                app.setProgressActive(false);
            }
            return true;
            case 5: {
                if (data != null) {
                    int requestId = data.getIntExtra("model_hash_code", 0);
                    if (requestId != 0) {
                        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().
                                getView(requestId);
                        model.reloadAll();
                        ModelRegistry.getInstance().removeView(requestId);
                    }
                    if (resultCode == BaseActivity.RESULT_OK) {
                        Bundle info = data.getBundleExtra("info");
                        long calendarId = info.getLong("current_calendar", -1L);
                        String calendarName = info.getString("current_calendar_name");
                        // Without the extra pickMode is true, so the result is treated as a whole
                        // album.
                        boolean pickMode = data.getBooleanExtra("current_picker_mode",
                                true);
                        boolean deleteAfter = data.getBooleanExtra("delete_after", false);
                        if (pickMode) {
                            long bucketId = data.getLongExtra("bucket", -1L);
                            String bucketName = data.getStringExtra("bucket_name");
                            startImportTask(calendarId, calendarName, bucketId, deleteAfter);
                        } else {
                            ArrayList<String> itemsToImport = data.getStringArrayListExtra(
                                    "com.brilaro.PhotoMemes.gui.PickOldPhotos");
                            importSelectedPhotos(calendarId, calendarName,
                                    itemsToImport, deleteAfter);
                        }
                    }
                    return true;
                }
            }
            break;
            case 8: {
                if (data != null && resultCode == BaseActivity.RESULT_OK) {
                    Uri uri = data.getData();
                    Bundle extras = data.getExtras();
                    // The edited image is taken over only when the editor reports bitmap-changed;
                    // otherwise nothing is stored.
                    if (extras != null && extras.getBoolean("bitmap-changed")) {
                        handleEditedImage(uri, newPhotoPath);
                    }
                    return true;
                }
            }
            break;
            case 9: {
                if (resultCode == BaseActivity.RESULT_OK && data != null) {
                    long id = data.getLongExtra("id", -1L);
                    String attr = data.getStringExtra("attr");
                    updatePhotoFile(data.getStringExtra("url"), data.getStringExtra("preview"), attr, id);
                    return true;
                }
            }
            break;
            case 12: {
                Bundle info = null;
                String label = null;
                if (data != null && resultCode == BaseActivity.RESULT_OK) {
                    // editing separates a changed existing note from a new one; for a new note the
                    // day and time in info override the fields before addNoteEntry runs.
                    boolean editing = data.getExtras().getBoolean("editing");
                    long calendarId = data.getExtras().getLong("calendar");
                    label = data.getExtras().getString("label");
                    if (editing) {
                        updateNoteText(label);
                    } else {
                        info = data.getExtras().getBundle("info");
                        if (info.containsKey("day")) {
                            day = info.getInt("day");
                        }
                        if (info.containsKey("time")) {
                            time = info.getInt("time");
                        }
                        addNoteEntry(label, calendarId, day, time, info);
                    }
                    return true;
                }
            }
            break;
            case 13: {
                if (data != null && resultCode == BaseActivity.RESULT_OK) {
                    String label = data.getStringExtra("label");
                    long id = data.getLongExtra("_id", -1L);
                    int type = data.getIntExtra("type", 0);
                    saveMediaDescription(id, type, label);
                    return true;
                }
            }
            break;
            case 17: {
                // Returning from the zoom screen sends code 27 whatever the result code.
                callback.onActionResult(27, null);
            }
            return true;
            case 18: {
                if (data != null && resultCode == BaseActivity.RESULT_OK) {
                    String attr = data.getStringExtra("attr");
                    setDayTitle(attr);
                    return true;
                }
            }
            break;
            case 20: {
                if (data != null) {
                    int requestId = data.getIntExtra("model_hash_code", 0);
                    if (requestId != 0) {
                        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().
                                getView(requestId);
                        model.reloadAll();
                        ModelRegistry.getInstance().removeView(requestId);
                    }
                    if (resultCode == BaseActivity.RESULT_OK) {
                        ArrayList<String> photosToDelete = data.getStringArrayListExtra(
                                "com.brilaro.PhotoMemes.gui.PickOldPhotos");
                        Bundle info = data.getBundleExtra("info");
                        // Deletion targets current_calendar, and an empty selection sends no
                        // request.
                        long targetCalendarId = info.getLong("current_calendar", -1L);
                        if (photosToDelete.size() > 0)
                            deleteSelectedItems(targetCalendarId, photosToDelete);
                    }
                    ImageFetcher.setDiskCacheEnabled(false);
                    return true;
                }
            }
            break;
            case 21: {
                if (data != null) {
                    int requestId = data.getIntExtra("model_hash_code", 0);
                    if (requestId != 0) {
                        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().
                                getView(requestId);
                        model.reloadAll();
                        ModelRegistry.getInstance().removeView(requestId);
                    }
                    if (resultCode == BaseActivity.RESULT_OK) {
                        ArrayList<String> photosToCopy = data.getStringArrayListExtra(
                                "com.brilaro.PhotoMemes.gui.PickOldPhotos");
                        Bundle info = data.getBundleExtra("info");
                        long targetCalendarId = info.getLong("target_calendar", -1L);
                        // Copy needs at least one item and a target other than -1; the disk cache
                        // is switched off for confirmed and cancelled results alike.
                        if (photosToCopy.size() > 0 && targetCalendarId != -1)
                            copyItems(targetCalendarId, photosToCopy);
                    }
                    ImageFetcher.setDiskCacheEnabled(false);
                    return true;
                }
            }
            break;
            case 22: {
                if (data != null) {
                    int requestId = data.getIntExtra("model_hash_code", 0);
                    if (requestId != 0) {
                        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().
                                getView(requestId);
                        model.reloadAll();
                        ModelRegistry.getInstance().removeView(requestId);
                    }
                    if (resultCode == BaseActivity.RESULT_OK) {
                        ArrayList<String> photosToMove = data.getStringArrayListExtra(
                                "com.brilaro.PhotoMemes.gui.PickOldPhotos");
                        Bundle info = data.getBundleExtra("info");
                        long targetCalendarId = info.getLong("target_calendar", -1L);
                        // Move has the same conditions as copy: at least one item and a target
                        // other than -1.
                        if (photosToMove.size() > 0 && targetCalendarId != -1)
                            moveItems(targetCalendarId, photosToMove);
                    }
                    ImageFetcher.setDiskCacheEnabled(false);
                    return true;
                }
            }
            break;
            case 32: {
                // The follower picker needs only the model cleanup.
                if (data != null) {
                    int requestId = data.getIntExtra("model_hash_code", 0);
                    if (requestId != 0) {
                        ItemListModel model = (ItemListModel) ModelRegistry.getInstance().
                                getView(requestId);
                        model.reloadAll();
                        ModelRegistry.getInstance().removeView(requestId);
                    }
                    return true;
                }
            }
            break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Routes service replies by msg.what to the matching handler and returns true for each listed
     * code, false otherwise; arg1, arg2 and obj are passed on as the handler needs them.
     */
    public boolean handleMessage(Message msg) {
        boolean retval = false;
        switch (msg.what) {
            case 300008: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onAddMediaResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300009:
            case 300010: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onImportResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300011: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onCalendarSaved(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300012: {
                ServiceResult serviceResult = (ServiceResult) msg.obj;
                onDeleteCalendarResult(serviceResult);
                retval = true;
            }
            break;
            case 300013: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onMediaTimeChangedResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300014: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onCoverPhotoResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300015: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onDeleteMediaResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300018: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onUpdateMediaResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300019: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onRestoreResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300020: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onAddEntryResult(msg.arg1, serviceResult);
                retval = true;
            }
            break;
            case 300023: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onEditNoteResult(msg.arg1, serviceResult);
                retval = true;
            }
            break;
            case 300024:
            case 300025: {
                // Both codes carry the calendar id as a Long in obj, which must not be null.
                Long param = (Long) msg.obj;
                onCleanCalendarResult(msg.arg1, msg.arg2, param.longValue());
                retval = true;
            }
            break;
            case 300026: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onDateChangedResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300027: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onDeleteItemsResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300028: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onCopyItemsResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300029: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onMoveItemsResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300030: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onEditItemResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300031:
            case 300032: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onUpdateItemResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
            case 300039: {
                // A prepared image is ready: 9 = edit, 25 = share, 26 = export
                activityRef.get().clearPendingState();
                Bundle params = msg.obj != null ? (Bundle) msg.obj : null;
                // params must be a Bundle holding type and path; a type other than 9, 25 or 26 is
                // ignored after the pending state is cleared.
                int type = params.getInt("type");
                String path = params.getString("path");
                if (type == 9) {
                    startPhotoEditor(path);
                } else if (type == 25) {
                    sharePhoto(path);
                } else if (type == 26) {
                    exportToMediaStore(path);
                }
                retval = true;
            }
            break;
            case 300049: {
                ServiceResult serviceResult = msg.obj != null ? (ServiceResult) msg.obj : null;
                onDeleteFromMediaStoreResult(msg.arg1, msg.arg2, serviceResult);
                retval = true;
            }
            break;
        }
        return retval;
    }

    private void ignoreEvent(String url, int day) {
    }

    /**
     * Drops the callback and the animator; call it last, since renderView uses the animator and
     * most handlers call the callback without a check.
     */
    public void release() {
        callback = null;
        photoHelper.reset();
        photoHelper = null;
    }

    /**
     * Forwards the animator's end extras with code 24 when a callback is still set.
     */
    @Override
    public void onTransitionEnd(Bundle extras) {
        if (callback != null) {
            callback.onActionResult(24, extras);
        }
    }

    /**
     * Implemented by the owning screen: getCurrentCalendar supplies the calendar whose
     * service-side id the direct updates use, and onActionResult receives each numeric action code
     * with a result, bundle, id or null.
     */
    public interface ActionCallback {
        CalendarInfo getCurrentCalendar();

        void onActionResult(int action, Object param);
    }
}
