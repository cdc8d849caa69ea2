/*
 * Caches DayModel pages in a 31-entry LRU keyed "dayKey_id", where id is the calendar id given to
 * DayModel. The page matching setCurrentPage is also held in activePages, so eviction does not
 * stop it. Every page handed out reports to this object. Before forwarding model events to its own
 * listeners, it marks each DayInfo as new or updated from id sets built out of server responses.
 * keys mirrors the LRU's keys so the cache can be walked, and PageLruCache calls releasePage on
 * eviction. refresh, invalidate and clearAll reset, re-flag or drop pages by day and calendar.
 */
package com.brilaro.PhotoMemes.model;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;

import com.brilaro.PhotoMemes.engine.DataHolder;
import com.brilaro.PhotoMemes.engine.DayInfo;
import com.brilaro.PhotoMemes.model.CursorModel.CursorModelListener;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageCache implements CursorModelListener {
    /**
     * Walkable copy of the LRU's keys; a key can stay here after its page left the cache, which is
     * why the lookups below check for null.
     */
    private final HashSet<String> keys;
    private final LruCache<String, DayModel> lruPages;
    /**
     * Pages for the current page, keyed by calendar id; getPage adds one only when its day key and
     * id match what setCurrentPage recorded.
     */
    private final LongSparseArray<DayModel> activePages;
    private final HashSet<Long> newIds;
    private final HashSet<Long> updatedIds;
    /**
     * Server ids grouped by the key names in the response; onFinished checks only the flat sets
     * newIds and updatedIds, which persistIds passes to the sync handler along with these maps.
     */
    private final HashMap<String, HashSet<Long>> newIdsByKey;
    private final HashMap<String, HashSet<Long>> updatedIdsByKey;
    private int currentMonth;
    private long currentId;
    private final Context context;
    private final HashSet<CursorModelListener> listeners;

    public PageCache(Context context) {
        this.context = context;
        this.currentMonth = -1;
        this.currentId = -1;
        this.keys = new HashSet<String>();
        this.activePages = new LongSparseArray<DayModel>();
        this.newIds = new HashSet<Long>();
        this.updatedIds = new HashSet<Long>();
        this.newIdsByKey = new HashMap<String, HashSet<Long>>();
        this.updatedIdsByKey = new HashMap<String, HashSet<Long>>();
        this.listeners = new HashSet<CursorModel.CursorModelListener>();
        // Size 31 counts entries, since PageLruCache gives each page a size of 1.
        this.lruPages = new PageLruCache(this, 31);
    }

    /**
     * Called by PageLruCache on eviction; a page still in activePages keeps running and keeps its
     * key, while any other page is stopped, detached and dropped from keys.
     */
    void releasePage(DayModel model) {
        int idx = activePages.size();
        for (int i = 0; i < idx; i++) {
            Long id1 = Long.valueOf(activePages.keyAt(i));
            if (activePages.get(id1.longValue()) == model) {
                return;
            }
        }
        model.onStop();
        model.addListener(null);
        String cacheKey = model.getCacheKey();
        keys.remove(cacheKey);
    }

    private void reloadMonth(int month4, long id) {
        refresh(month4, id, false);
    }

    /**
     * Returns null for id -1. Otherwise it reuses the LRU entry, re-adds the active page when that
     * has the same key, or creates a new page; e.g. day key 5 and calendar 7 use key "5_7".
     */
    public DayModel getPage(int dayKey4, long id) {
        DayModel model = null;
        if (id != -1) {
            String k = String.format(Locale.US, "%d_%d", dayKey4, id);
            model = lruPages.get(k);
            DayModel am = activePages.get(id);
            if (model == null && (am == null || !am.getCacheKey().equals(k))) {
                model = new DayModel(context, id, dayKey4, this);
                lruPages.put(k, model);
                keys.add(k);
            }
            else if (model == null) {
                lruPages.put(k, am);
                keys.add(k);
                model = am;
            }

            // Attaching this cache on every call lets onFinished flag the page's items before they
            // reach outside listeners.
            model.addListener(this);
            if (dayKey4 == currentMonth && id == currentId) {
                activePages.put(id, model);
            }
        }

        return model;
    }

    public void persistIds() {
        // Each per-key map goes to the sync handler with its flat set, and only when the map is
        // not empty.
        if (newIdsByKey.size() > 0) {
            ModelRegistry.getInstance().getSyncHandler().filterSids(newIdsByKey, newIds);
        }
        if (updatedIdsByKey.size() > 0) {
            ModelRegistry.getInstance().getSyncHandler().filterSids(updatedIdsByKey, updatedIds);
        }
        // Ids that are new are not also reported as updated
        if (updatedIds.size() > 0 && newIds.size() > 0) {
            updatedIds.removeAll(newIds);
        }
    }

    public void refreshPage(int month4, long id, boolean full) {
        DayModel model = getPage(month4, id);
        if (model != null) {
            // A full refresh resets the page with reset(true) before ensureLoaded; otherwise it
            // only makes sure data is loaded.
            if (full) {
                model.reset(true);
            }
            model.ensureLoaded(false);
        }
    }

    public void removeCalendar(long calendarId) {
        // Loops over a copy because matching keys are removed from keys inside the loop;
        // LruCache.remove reports evicted as false, so releasePage does not run for these pages.
        HashSet<String> temp = (HashSet<String>)keys.clone();
        for (String k : temp) {
            DayModel el = lruPages.get(k);
            if (el != null && el.calendarId == calendarId) {
                el.addListener(null);
                el.onStop();
                lruPages.remove(k);
                keys.remove(k);
            }
        }
        int idx = activePages.size();
        for (int i = 0; i < idx; i++) {
            long id = activePages.keyAt(i);
            DayModel el = activePages.get(id);
            if (el != null && el.calendarId == calendarId) {
                el.addListener(null);
                el.onStop();
                // After removeAt, stepping i and idx back keeps the next entry, which shifted into
                // slot i, from being skipped.
                activePages.removeAt(i);
                idx--;
                i--;
            }
        }
    }

    public void addListener(CursorModelListener l) {
        this.listeners.add(l);
    }

    @Override public void onFinished(BaseModel model, DataHolder holder) {
        final DayModel dm = (DayModel)model;
        // Flags are written only while some ids are tracked: 1 for new, 2 for updated, 0
        // otherwise, and new wins when an id is in both sets.
        if (newIds.size() > 0 || updatedIds.size() > 0) {
            final ArrayList<DayInfo> infos = dm.getDayInfos();
            for (DayInfo info : infos) {
                final long infoId = info.getId();
                if (newIds.contains(infoId)) {
                    info.setIsNew(1);
                }
                else if (updatedIds.contains(infoId)) {
                    info.setIsNew(2);
                }
                else {
                    info.setIsNew(0);
                }
            }
        }
        for (CursorModelListener l : listeners) {
            l.onFinished(model, holder);
        }
    }

    @Override public void onNotify(BaseModel model, boolean cursorLoaded, Object obtainedData) {
        for (CursorModelListener l : listeners) {
            l.onNotify(model, cursorLoaded, obtainedData);
        }
    }

    /**
     * A null set forgets all tracked ids; otherwise only the given ids are removed, and per-key
     * sets left empty are dropped.
     */
    public void removeIds(HashSet<Long> ids, boolean keepServerSynced) {
        if (ids != null) {
            newIds.removeAll(ids);
            updatedIds.removeAll(ids);
            // This local set shadows the keys field and only lets the maps change while their key
            // names are looped over; the field is used again below as this.keys.
            HashSet<String> keys = new HashSet<String>();
            keys.addAll(newIdsByKey.keySet());
            for (String k : keys) {
                HashSet<Long> ids1 = newIdsByKey.get(k);
                ids1.removeAll(ids);
                if (ids1.size() == 0) {
                    newIdsByKey.remove(k);
                }
            }
            keys.clear();
            keys.addAll(updatedIdsByKey.keySet());
            for (String k : keys) {
                HashSet<Long> ids1 = updatedIdsByKey.get(k);
                ids1.removeAll(ids);
                if (ids1.size() == 0) {
                    updatedIdsByKey.remove(k);
                }
            }
        }
        else {
            newIds.clear();
            updatedIds.clear();
            newIdsByKey.clear();
            updatedIdsByKey.clear();
        }
        // Re-sends onFinished with a null holder for each cached page straight to the listeners,
        // without passing through this class's onFinished.
        if (keepServerSynced) {
            for (String k : this.keys) {
                DayModel lm = lruPages.get(k);
                if (lm != null) {
                    for (CursorModelListener l : listeners) {
                        l.onFinished(lm, null);
                    }
                }
            }
        }
    }

    public void applyServerResponse(JSONObject res) {
        // With no response or no calendar field, every cached page of every calendar is reloaded,
        // because reloadMonth(0, -1) has day part 0 and calendar -1.
        String calendarIdStr = res != null ? MemeUtils.optStringOrNull(res, "calendar") : null;
        if (calendarIdStr == null) {
            reloadMonth(0, -1);
            return;
        }
        int total = res.optInt("total", 0);
        // Nothing is tracked or reloaded unless total is positive.
        if (total > 0) {
            final JSONObject serverIds = res.optJSONObject("new_ids");
            if (serverIds != null) {
                final Iterator<String> keys = serverIds.keys();
                while (keys.hasNext()) {
                    final String k = keys.next();
                    final JSONArray a = serverIds.optJSONArray(k);
                    if (a != null && a.length() > 0) {
                        HashSet<Long> ids = newIdsByKey.get(k);
                        if (ids == null) {
                            ids = new HashSet<Long>();
                            newIdsByKey.put(k, ids);
                        }
                        int len = a.length();
                        for (int i = 0; i < len; i++) {
                            // Entries that are missing or not numbers read as -1 and are skipped.
                            final long v1 = a.optLong(i, -1);
                            if (v1 != -1) {
                                ids.add(v1);
                            }
                        }
                    }
                }
            }

            final JSONObject serverIdsUpd = res.optJSONObject("update_ids");
            if (serverIdsUpd != null) {
                final Iterator<String> keys1 = serverIdsUpd.keys();
                while (keys1.hasNext()) {
                    final String k = keys1.next();
                    final JSONArray a = serverIdsUpd.optJSONArray(k);
                    if (a != null && a.length() > 0) {
                        HashSet<Long> ids = updatedIdsByKey.get(k);
                        if (ids == null) {
                            ids = new HashSet<Long>();
                            updatedIdsByKey.put(k, ids);
                        }
                        int len = a.length();
                        for (int i = 0; i < len; i++) {
                            final long v1 = a.optLong(i, -1);
                            if (v1 != -1) {
                                ids.add(v1);
                            }
                        }
                    }
                }
            }
            if (newIdsByKey.size() > 0 || updatedIdsByKey.size() > 0) {
                persistIds();
            }

            final JSONArray month = res.optJSONArray("month");
            if (month != null && month.length() > 0) {
                int len = month.length();
                // Each positive month m becomes day key m * 100, whose day part is 0, so refresh
                // resets every cached page of this calendar; e.g. m = 3 gives 300, and 300 % 100 =
                // 0.
                long id = Long.valueOf(calendarIdStr);
                for (int i = 0; i < len; i++) {
                    int m = month.optInt(i, 0);
                    if (m > 0) {
                        reloadMonth(m * 100, id);
                    }
                }
            }
        }
    }

    /**
     * Detaches every cached page and stops those that are not also active; keepListener decides
     * whether active pages stay attached and kept, or are stopped and dropped too.
     */
    public void clearAll(boolean keepListener) {
        HashSet<String> tmp = (HashSet<String>)keys.clone();
        for (String tk : tmp) {
            DayModel m = lruPages.get(tk);
            if (m != null) {
                m.addListener(null);
                if (activePages.indexOfValue(m) < 0) {
                    m.onStop();
                }
            }
        }
        keys.clear();
        // evictAll reports each entry as evicted, so each entry still passes through releasePage.
        lruPages.evictAll();
        int st = activePages.size();
        for (int i = 0; i < st; i++) {
            long key = activePages.keyAt(i);
            DayModel m = activePages.get(key);
            if (keepListener) {
                m.addListener(this);
            }
            else {
                m.addListener(null);
                m.onStop();
            }
        }
        if (!keepListener) {
            activePages.clear();
        }
    }

    /**
     * A positive day key targets the single page for that day and calendar. Otherwise every cached
     * page of calendar id, or of all calendars when id is -1, has its seen state reset, and all
     * tracked ids are forgotten.
     */
    public void invalidate(int dayKey, long id) {
        if (dayKey > 0) {
            String k = String.format(Locale.US, "%d_%d", dayKey, id);
            DayModel page = lruPages.get(k);
            if (page != null) {
                ArrayList<DayInfo> dayInfos = page.getDayInfos();
                page.resetSeen();
                if (dayInfos.size() > 0) {
                    HashSet<Long> ids = new HashSet<Long>();
                    for (DayInfo dayInfo : dayInfos) {
                        ids.add(dayInfo.getId());
                    }
                    // Clears this page's items from the new and updated sets without re-notifying,
                    // since the loop below notifies for this page alone.
                    removeIds(ids, false);
                }
                for (CursorModelListener l : listeners) {
                    l.onFinished(page, null);
                }
            }
        }
        else {
            for (String k1 : keys) {
                DayModel page = lruPages.get(k1);
                if (page != null) {
                    long cid = page.calendarId;
                    if (id != -1 && id != cid) {
                        continue;
                    }
                    page.resetSeen();
                }
            }
            removeIds(null, true);
        }
    }

    /**
     * A day part (dayKey % 100) of 0 or less matches every day key, and calendar -1 matches every
     * calendar.
     */
    public void refresh(int dayKey, long calendarId, boolean clearAll) {
        final int dayOnly = dayKey % 100;
        DayModel temp;
        // refresh cached DayModels
        final HashSet<String> targetKeys = (HashSet<String>)this.keys.clone();
        for (String k1 : targetKeys) {
            temp = lruPages.get(k1);
            if (temp != null) {
                if (calendarId != -1 && calendarId != temp.calendarId) {
                    continue;
                }
                if ((temp.dayKey == dayKey || dayOnly <= 0)) {
                    // Cached pages are only reset here, with clearAll passed through; they are not
                    // reloaded.
                    temp.reset(clearAll);
                }
            }
        }
        // Now refresh active (listening) DayModels
        final int ts = activePages.size();
        for (int i = 0; i < ts; i++) {
            final long key1 = activePages.keyAt(i);
            // activePages is keyed by calendar id, so the calendar filter compares against the
            // key.
            if (calendarId == -1 || calendarId == key1) {
                final DayModel page = activePages.get(key1);
                if (page.dayKey == dayKey || dayOnly <= 0) {
                    // Active pages are reattached, fully reset and reloaded right away.
                    page.addListener(this);
                    page.reset(true);
                    page.ensureLoaded(false);
                }
            }
        }
    }

    public void removeListener(CursorModelListener l) {
        listeners.remove(l);
    }

    /**
     * Records the current page for later getPage calls and drops an active page held for this
     * calendar under another day key. Returns true only when an active page for exactly this day
     * and calendar remains.
     */
    public boolean setCurrentPage(int dayKey, long id) {
        this.currentMonth = dayKey;
        this.currentId = id;
        DayModel model = activePages.get(id);
        if (model != null && model.dayKey != dayKey) {
            activePages.remove(id);
            model = null;
        }
        return model != null;
    }

    @Override public void onResult(int result) {
        for (CursorModelListener l : listeners) {
            l.onResult(result);
        }
    }

}
