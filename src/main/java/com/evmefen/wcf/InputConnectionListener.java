/*
 * Receives key codes of the key events that WebInputConnectionWrapper forwards.
 */
package com.evmefen.wcf;

public interface InputConnectionListener {

    public void onKeyEvent(int code);

}
