package com.rsa.crypto;

import com.rsa.jcm.ec.SelfTestEvent;

/**
 * Receives the module's self-test events: each test round is started, then passed or failed,
 * then finished.
 */
public interface SelfTestEventListener {
    void started(SelfTestEvent event);

    void passed(SelfTestEvent event);

    void failed(SelfTestEvent event);

    void finished(SelfTestEvent event);
}
