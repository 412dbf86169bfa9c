/* Stand-in for the framework's ContainerAdapterFactory: a container overloads when it rejects work. */
package com.quabelix.containeradapter;

import java.util.concurrent.RejectedExecutionException;

public final class ContainerAdapterFactory {
    private static final IContainerAdapter ADAPTER = new IContainerAdapter() {
        public HTTPErrorKind getErrorKind(Throwable throwable) {
            for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
                if (cause instanceof RejectedExecutionException) {
                    return HTTPErrorKind.SERVER_OVERLOADED;
                }
            }
            return HTTPErrorKind.GENERIC;
        }
    };

    private ContainerAdapterFactory() {
    }

    public static IContainerAdapter getContainerAdapter() {
        return ADAPTER;
    }
}
