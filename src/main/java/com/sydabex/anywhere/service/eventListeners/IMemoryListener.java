/*
 * Told of an out-of-memory error, first synchronously with the service on the raising thread, then
 * on the main thread.
 */
package com.sydabex.anywhere.service.eventListeners;

import android.os.Bundle;

import com.sydabex.anywhere.service.IMainServiceListenerBase;
import com.sydabex.anywhere.service.MainService;

/**
 * The app ran out of memory.
 */
public interface IMemoryListener extends IMainServiceListenerBase {

    void onOutOfMemoryPreCall(MainService service, Bundle data);

    void onOutOfMemory(Bundle data);
}
