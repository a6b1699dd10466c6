/*
 * Binds one key to a service so that running this task later forwards that key to the service's
 * handleKey.
 */
package com.garravel.characters;

final class AudioKeyRunnable implements Runnable {

    AudioKeyRunnable(AudioService service, String key) {
        this.service = service;
        this.key = key;
    }

    @Override
    public final void run() {
        service.handleKey(key);
    }

    final AudioService service;
    final String key;

}
