package com.brilaro.PhotoMemes.model;

import com.brilaro.PhotoMemes.sync.MyJob;

class CalendarTemplateModel$2 extends MyJob<Object> {
    final CalendarTemplateModel model;

    CalendarTemplateModel$2(final CalendarTemplateModel owner, final Object... objects) {
        super(objects);
        this.model = owner;
    }

    @Override
    public void run() {
        // args[0] must be a Long calendar id and args[1] a Boolean; other types throw
        // ClassCastException.
        final long longValue = (Long)args[0];
        final boolean booleanValue = (Boolean)args[1];
        final CalendarInfo calendarInfo = model.entriesById.get(String.valueOf(longValue));
        if (calendarInfo != null) {
            calendarInfo.selected = booleanValue;
        }
        // Listeners are notified even when no entry matches the id.
        model.notifyListeners(booleanValue, args[0]);
    }
}
