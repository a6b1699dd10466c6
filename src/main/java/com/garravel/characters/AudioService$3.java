package com.garravel.characters;

final class AudioService$3 implements Runnable {

    AudioService$3(AudioService service, String key) {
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
