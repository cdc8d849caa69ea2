/*
 * Runs when one calendar's sync ends: it removes that calendar's entry from the outer syncMap and
 * re-enables its worker. Then it starts the next batch, finishes, or stores the offset again,
 * depending on the stopped flag.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.HashMap;

import org.json.JSONObject;

class SyncAllCalendars$1 extends MyJob<String> {
    
final SyncAllCalendars outer;

SyncAllCalendars$1(SyncAllCalendars outer, String... args)
{
super(args);
this.outer = outer;
}

    @Override
public void
run()
{
String calId = this.args[0];

if (calId != null)
  {
  HashMap<String,Object> calendarSyncEntry = (HashMap<String,Object>)this.outer.syncMap.get(calId);
  if (calendarSyncEntry != null)
    {
    SyncOneCalendar worker = (SyncOneCalendar)calendarSyncEntry.get("worker");
    if (worker != null)
      {
      worker.setEnabled(true);
      }
    calendarSyncEntry.clear();
    }
  this.outer.syncMap.remove(calId);
  }

Integer   next = 0;
if (this.outer.syncMap.containsKey("offset") == true)
  {
  next = (Integer)this.outer.syncMap.get("offset");
  }
// The offset key is removed before sizing so that size() does not count it; with two calendar
// entries and an offset stored, currentCals is 2.
this.outer.syncMap.remove("offset");

int currentCals = this.outer.syncMap.size();
if (this.outer.stopped == false)
  {
  this.outer.startBatch(next.intValue(),currentCals);
  }
else if (currentCals == 0)
  {
  this.outer.finish((JSONObject)null);
  }
else
  {
  // When stopped with calendars still in the map, the offset is put back so a later run of this
  // job can read it again.
  this.outer.syncMap.put("offset",next);
  }
}
}
