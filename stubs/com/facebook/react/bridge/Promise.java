// Stand-in for React Native's Promise: what the JS caller gets back, settled once.
package com.facebook.react.bridge;

import java.util.concurrent.CompletableFuture;

public class Promise extends CompletableFuture<Object> {
    public void resolve(Object value) {
        complete(value);
    }

    public void reject(Throwable throwable) {
        completeExceptionally(throwable);
    }
}
