/*
 * Saves ids through the data store when there is one. Then, for each cached month that does not
 * refresh itself, it flushes pending work, marks the month dirty, refreshes the store and
 * invalidates the engine's copy.
 */
package com.brilaro.PhotoMemes.model;

class ModelCache$2 implements Runnable {
    final ModelRegistry registry;

    ModelCache$2(final ModelRegistry owner) {
        this.registry = owner;
    }

    @Override
    public void run() {
        if (registry.dataStore != null) {
            registry.dataStore.persistIds();
        }
        // The model count is read once before the loop, so the loop visits the months present when
        // it starts.
        for (int size = registry.models.size(), i = 0; i < size; ++i) {
            final long monthKey = registry.models.keyAt(i);
            final MonthCache monthCache = registry.models.get(monthKey);
            if (!monthCache.isAutoRefresh()) {
                monthCache.flushPending();
                monthCache.markMonthDirty(-1, true);
                if (registry.dataStore != null) {
                    registry.dataStore.refresh(-1, monthKey, true);
                }
                registry.engine.invalidate(monthKey, -1);
            }
        }
    }
}
