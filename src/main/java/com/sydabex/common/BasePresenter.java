/*
 * A presenter contract whose single method, start, the caller invokes.
 */
package com.sydabex.common;

public interface BasePresenter {

    void start();
}
