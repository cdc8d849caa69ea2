/*
 * Runnable that calls scheduleMidnightRefresh on the registry it was built with.
 */
package com.brilaro.PhotoMemes.model;

class ModelCache$1 implements Runnable {
    final ModelRegistry registry;

    ModelCache$1(final ModelRegistry owner) {
        this.registry = owner;
    }

    @Override
    public void run() {
        registry.scheduleMidnightRefresh();
    }
}
