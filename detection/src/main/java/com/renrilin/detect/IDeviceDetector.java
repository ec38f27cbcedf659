package com.renrilin.detect;

/**
 * Watches for removable devices and volumes and reports them to subscribed callbacks.
 */
public interface IDeviceDetector {

    void start();

    void stop();

    /**
     * Events go only to callbacks registered through subscribe.
     */
    void subscribe(IDeviceDetectedCallback callback);

    void unsubscribe(IDeviceDetectedCallback callback);
}
