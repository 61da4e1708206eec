/*
 * Callbacks that report the start, success or failure of a send.
 */
package org.caldemex.email.listener;

public interface OnEmailSendListener {
    void onStart();

    void onFinish();

    void onError(Exception e);
}
