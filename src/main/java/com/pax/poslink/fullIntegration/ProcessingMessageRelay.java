/*
 * Forwards each processing-message update to the callback on the registry's account, passing both
 * strings unchanged and in their original order. The callback is read when each update arrives,
 * and the update is dropped when it is null.
 */
package com.pax.poslink.fullIntegration;

/**
 * relay between input account and ProcessingMessageUpdateCallback#onUpdate(String, String)
 */
class ProcessingMessageRelay implements InputAccount.ProcessingMessageUpdateCallback {

    final StepRegistry registry;

    ProcessingMessageRelay(StepRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onUpdate(String s, String s1) {
        if (registry.account.processingMessageUpdateCallback != null) {
            registry.account.processingMessageUpdateCallback.onUpdate(s, s1);
        }
    }
}
