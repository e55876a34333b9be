package com.sydabex.common.models;

import android.os.Bundle;

/**
 * An event of the app posted on the default EventBus: its type and its parameters.
 */
public class InternalEvent {
    private final InternalMessage type;
    private final Bundle bundle;

    public InternalEvent(InternalMessage type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public InternalMessage getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
