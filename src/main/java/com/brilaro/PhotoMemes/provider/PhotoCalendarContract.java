/*
 * Gathers the content URIs that a content resolver uses to reach each table of the PhotoCalendarDB
 * provider, plus the column list of the Photos table. Every nested class implements BaseColumns,
 * so each one inherits the _ID and _COUNT names. Each URI is parsed once, when the class loads,
 * from the same content authority followed by the table name. Callers form a row URI by appending
 * an id to a table's contentUri, as AlertService does with ContentUris.withAppendedId on
 * PhotosTable.contentUri.
 */
package com.brilaro.PhotoMemes.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * PhotoCalendar Contract, content URIs for the tables in the database and the columns of the Photos table.
 */
public class PhotoCalendarContract {

  /**
   * Photos is the only table here with extra sub-path URIs and a declared column list; the other
   * tables expose only their base URI.
   */
  public static final class PhotosTable implements BaseColumns {

    /**
     * Base URI for the whole Photos table; appending a numeric id addresses one row, so _ID 42
     * becomes .../Photos/42.
     */
    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Photos");
    /**
     * These three URIs share contentUri's path and differ from it only by one extra final segment.
     */
    public static final Uri coverUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Photos/cover");
    public static final Uri monthUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Photos/month");
    public static final Uri fakeUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Photos/fake");

    /**
     * Column names in projection order, 27 in all with _ID first, so a position in this array is
     * the column index of a cursor queried with it as the projection; inserting or reordering a
     * name shifts every later index.
     */
    public static final String[] columns = new String[] { _ID, "type", "calendar", "day", "time", "media", "preview", "content", "path", "desc",
        "label", "lat", "lng", "altitude", "geotagging", "ctime", "mtime", "target", "owner", "weather", "l_temp",
        "h_temp", "attr", "tags", "extra", "loc_type", "meta" };
  }

  /**
   * Each remaining class holds only a base contentUri, with the table name as the single path
   * segment after the authority.
   */
  public static final class SitesTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Sites");
  }

  public static final class PostsTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Posts");
  }

  public static final class CommentsTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Comments");
  }

  public static final class SettingsTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Settings");
  }

  public static final class SkinsTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Skins");
  }

  public static final class CalendarsTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Calendars");
  }

  public static final class SystemTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/System");
  }

  public static final class WeatherTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Weather");
  }

  public static final class AlertTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Alert");
  }

  public static final class AccountTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Account");
  }

  public static final class UsersTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Users");
  }

  public static final class EventTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Event");
  }

  public static final class ActionLogTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/ActionLog");
  }

  public static final class HashLogTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/HashLog");
  }

  public static final class ImportLinkTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/ImportLink");
  }

  public static final class TagsTable implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilaro.PhotoMemes.provider.PhotoCalendarDB/Tags");
  }
}
