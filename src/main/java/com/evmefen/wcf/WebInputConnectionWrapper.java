/*
 * Wraps an editor's InputConnection, forwards calls to it and logs each method name and its
 * arguments at verbose level. Two calls behave differently. deleteSurroundingText passes through
 * only after setDeleteEnabled(true), and the next delete attempt uses up that permission whether
 * or not it is allowed. sendKeyEvent also reports each event's key code to an optional
 * InputConnectionListener before forwarding. Code that owns the wrapper must therefore arm
 * deletion before every delete it wants to let through.
 */
package com.evmefen.wcf;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import com.evmefen.wcf.commons.EOMLog;

public class WebInputConnectionWrapper implements InputConnection {

    protected static final String TAG = "WebInputConnectionWrapper";

    /**
     * Tri-state permission for the next deleteSurroundingText: only TRUE allows it, while null,
     * the starting state, and FALSE both refuse it.
     */
    Boolean mDeleteEnabled;

    /**
     * Target of all forwarded calls; it must be non-null, since every method uses it without a
     * check.
     */
    InputConnection mInputConnection;

    /**
     * Optional; sendKeyEvent skips the notification when this is null.
     */
    InputConnectionListener mInputConnectionListener;

    public WebInputConnectionWrapper(InputConnection connection, InputConnectionListener keyboardEventListener) {
        EOMLog.v(TAG,  "WebInputConnectionWrapper()");
        mInputConnection = connection;
        mInputConnectionListener = keyboardEventListener;
    }

    /**
     * Arms or disarms only the next delete, because deleteSurroundingText clears the flag again.
     */
    public void setDeleteEnabled(boolean enable) {
        EOMLog.v(TAG,  "setDeleteEnabled " + enable);
        mDeleteEnabled = enable;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags) {
        // Logged after the call so the returned text shows in the log; the result is returned
        // unchanged.
        CharSequence text = mInputConnection.getTextBeforeCursor(n, flags);
        EOMLog.v(TAG,  "getTextBeforeCursor " + text + " " + n + " " + flags);
        return text;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags) {
        CharSequence text = mInputConnection.getTextAfterCursor(n, flags);
        EOMLog.v(TAG,  "getTextAfterCursor " + text + " " + n + " " + flags);
        return text;
    }

    @Override
    public CharSequence getSelectedText(int flags) {
        CharSequence text = mInputConnection.getSelectedText(flags);
        EOMLog.v(TAG,  "getSelectedText " + text + " " + flags);
        return text;
    }

    @Override
    public int getCursorCapsMode(int reqModes) {
        EOMLog.v(TAG,  "getCursorCapsMode " + reqModes);
        return mInputConnection.getCursorCapsMode(reqModes);
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        EOMLog.v(TAG,  "getExtractedText " + request + " " + flags);
        return mInputConnection.getExtractedText(request, flags);
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        EOMLog.v(TAG,  "deleteSurroundingText " + beforeLength + " " + afterLength);
        EOMLog.v(TAG,  "deleteEnabled " + mDeleteEnabled);
        // One-shot gate: the flag is cleared on both paths, so setDeleteEnabled(true) followed by
        // two delete requests forwards the first and returns false for the second without touching
        // the editor.
        if (mDeleteEnabled != null && mDeleteEnabled == true) {
            mDeleteEnabled = null;
            return mInputConnection.deleteSurroundingText(beforeLength, afterLength);
        }
        else {
            mDeleteEnabled = null;
            return false;
        }
    }

    /**
     * Not gated by mDeleteEnabled, so deletions by code point always pass through and leave the
     * flag unchanged.
     */
    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        EOMLog.v(TAG,  "deleteSurroundingTextInCodePoints " + beforeLength + " " + afterLength);
        return mInputConnection.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        EOMLog.v(TAG,  "setComposingText " + text + " " + newCursorPosition);
        return mInputConnection.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        EOMLog.v(TAG,  "setComposingRegion " + start + " " + end);
        return mInputConnection.setComposingRegion(start, end);
    }

    @Override
    public boolean finishComposingText() {
        EOMLog.v(TAG,  "finishComposingText ");
        return mInputConnection.finishComposingText();
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        EOMLog.v(TAG,  "commitText " + text + " " + newCursorPosition);
        return mInputConnection.commitText(text, newCursorPosition);
    }

    @Override
    public boolean commitCompletion(CompletionInfo text) {
        EOMLog.v(TAG,  "commitCompletion " + text);
        return mInputConnection.commitCompletion(text);
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo) {
        EOMLog.v(TAG,  "commitCorrection " + correctionInfo);
        return mInputConnection.commitCorrection(correctionInfo);
    }

    @Override
    public boolean setSelection(int start, int end) {
        EOMLog.v(TAG,  "setSelection " + start + " " + end);
        return mInputConnection.setSelection(start, end);
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        EOMLog.v(TAG,  "performEditorAction " + editorAction);
        return mInputConnection.performEditorAction(editorAction);
    }

    @Override
    public boolean performContextMenuAction(int id) {
        EOMLog.v(TAG,  "performContextMenuAction " + id);
        return mInputConnection.performContextMenuAction(id);
    }

    @Override
    public boolean beginBatchEdit() {
        EOMLog.v(TAG,  "beginBatchEdit");
        return mInputConnection.beginBatchEdit();
    }

    @Override
    public boolean endBatchEdit() {
        EOMLog.v(TAG,  "endBatchEdit");
        return mInputConnection.endBatchEdit();
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        EOMLog.v(TAG,  "sendKeyEvent: " + event.getKeyCode());
        // The listener gets only the key code, not the action, and is told before forwarding, so a
        // down and an up event for the same key arrive as two identical calls.
        if (mInputConnectionListener != null) {
            mInputConnectionListener.onKeyEvent(event.getKeyCode());
        }
        return mInputConnection.sendKeyEvent(event);
    }

    @Override
    public boolean clearMetaKeyStates(int states) {
        EOMLog.v(TAG,  "clearMetaKeyStates " + states);
        return mInputConnection.clearMetaKeyStates(states);
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled) {
        EOMLog.v(TAG,  "reportFullscreenMode " + enabled);
        return mInputConnection.reportFullscreenMode(enabled);
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data) {
        EOMLog.v(TAG,  "performPrivateCommand " + action + " " + data);
        return mInputConnection.performPrivateCommand(action, data);
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode) {
        EOMLog.v(TAG,  "requestCursorUpdates " + cursorUpdateMode);
        return mInputConnection.requestCursorUpdates(cursorUpdateMode);
    }

    @Override
    public Handler getHandler() {
        EOMLog.v(TAG,  "getHandler ");
        return mInputConnection.getHandler();
    }

    @Override
    public void closeConnection() {
        EOMLog.v(TAG,  "closeConnection ");
        mInputConnection.closeConnection();
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        EOMLog.v(TAG,  "commitContent " + inputContentInfo + " " + flags + " " + opts);
        return mInputConnection.commitContent(inputContentInfo, flags, opts);
    }
}
