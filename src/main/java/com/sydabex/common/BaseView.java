/*
 * A view contract in which setPresenter hands the view its presenter of type T.
 */
package com.sydabex.common;

public interface BaseView<T> {

    void setPresenter(T presenter);
}
