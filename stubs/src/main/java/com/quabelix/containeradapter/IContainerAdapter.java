/* Stand-in for the framework's adapter to the servlet container. */
package com.quabelix.containeradapter;

public interface IContainerAdapter {
    HTTPErrorKind getErrorKind(Throwable throwable);
}
