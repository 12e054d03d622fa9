/*
 * Tracks Alt, Shift and Sym modifier state for an input method and applies it to other keys.
 * Modifier key downs and ups update a packed state through MetaKeyKeyListener and are swallowed
 * (null is returned). Other keys pass through, rewritten with the active modifiers when any are
 * on. After a non-modifier key, adjustMetaStateAfterKeyPress advances the state so one-shot
 * modifiers expire. Whenever the state changes, modifiers no longer active are cleared on the
 * current InputConnection.
 */
package com.android.inputmethod.latin;

import android.inputmethodservice.InputMethodService;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MetaKeyHandler
{
    /**
     * Packed MetaKeyKeyListener state; only that class's static helpers read or change it.
     */
    long mMetaKeyState;
    /**
     * Connection captured in startInput; while null, syncMetaState skips clearing.
     */
    InputConnection mIc;

    public MetaKeyHandler() {
        mMetaKeyState = 0;
        mIc = null;
    }

    /**
     * Starts each input session with no modifiers, both locally and on the connection, so no state
     * carries over from a previous field.
     */
    public void startInput(InputMethodService inputView,
                           EditorInfo attr,
                           boolean restarting)
    {
        mMetaKeyState = 0;
        mIc = inputView.getCurrentInputConnection();
        if (mIc != null) {
            // Clear all meta key states on the connection.
            mIc.clearMetaKeyStates(KeyEvent.META_ALT_ON
                                   | KeyEvent.META_SHIFT_ON
                                   | KeyEvent.META_SYM_ON);
        }
    }

    /**
     * Returns null for a modifier key, so the caller can consume it; otherwise returns the event,
     * replaced only if a modifier is active.
     */
    public KeyEvent handleKeyDown(int keyCode, KeyEvent event) {
        KeyEvent result= null;
        if (isMetaKey(keyCode, event)) {
            mMetaKeyState = MetaKeyKeyListener.handleKeyDown(mMetaKeyState, 
                                                             keyCode, event);
        } else {
            if (isMetaFlagNecessary(mMetaKeyState)) {
                result = updateKeyEvent(mMetaKeyState, keyCode, event);
            } else {
                result = event;
            }
        }
        return result;
    }

    /**
     * The only place where adjustMetaAfterKeypress is applied, so one-shot modifiers expire only
     * after a non-modifier key passes through here; returns false just for modifier keys.
     */
    public boolean adjustMetaStateAfterKeyPress(int keyCode, 
                                                KeyEvent event, 
                                                boolean handled)
    {
        boolean result = true;
        if (isMetaKey(keyCode, event)) {
            result = false;
        } else {
            mMetaKeyState = 
                MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaKeyState);

            if (handled) {
                syncMetaState();
            }
        }
        return result;
    }

    /**
     * Clears on the connection every modifier that is inactive locally; for example, with only
     * Shift active, the mask becomes ALT | SYM and Shift stays on.
     */
    void syncMetaState() {
        int metaClearMask = 0;
        if (MetaKeyKeyListener.getMetaState(mMetaKeyState, 
                                            KeyEvent.META_ALT_ON) 
            == 0)
        {
            metaClearMask |= KeyEvent.META_ALT_ON;
        }
        if (MetaKeyKeyListener.getMetaState(mMetaKeyState, 
                                            KeyEvent.META_SHIFT_ON)
            == 0)
        {
            metaClearMask |= KeyEvent.META_SHIFT_ON;
        }
        if (MetaKeyKeyListener.getMetaState(mMetaKeyState, 
                                            KeyEvent.META_SYM_ON)
            == 0)
        {
            metaClearMask |= KeyEvent.META_SYM_ON;
        }
        if ((metaClearMask != 0) && (mIc != null)) {
            mIc.clearMetaKeyStates(metaClearMask);                                
        }
    }

    /**
     * Like handleKeyDown, swallows modifier keys by returning null and passes every other key
     * through unchanged.
     */
    public KeyEvent handleKeyUp(int keyCode, KeyEvent event) {
        KeyEvent result = null;

        if (isMetaKey(keyCode, event)) {
            mMetaKeyState = MetaKeyKeyListener.handleKeyUp(mMetaKeyState, 
                                                           keyCode, event);
            // The platform keeps a released modifier's pressed flag (bits 40-42) beside its
            // released flag (bits 48-50), and adjustMetaAfterKeypress then keeps it on after the
            // next key: drop it, so that the modifier holds for the next key only.
            mMetaKeyState &= ~((mMetaKeyState >>> 8) & (0x7L << 40));
            syncMetaState();
        } else {
            result = event;
        }

        return result;
    }

    boolean isMetaKey(int keyCode, KeyEvent event) {
        return KeyEvent.isModifierKey(keyCode);
    }

    /**
     * True while any of the three modifiers is pressed, released-but-pending or locked, since
     * getMetaState reports each as nonzero.
     */
    boolean isMetaFlagNecessary(long metaState) {
        return (isMetaKeyPressedFlagNecessary(metaState, KeyEvent.META_ALT_ON)
                || isMetaKeyPressedFlagNecessary(metaState,
                                                 KeyEvent.META_SHIFT_ON)
                || isMetaKeyPressedFlagNecessary(metaState, 
                                                 KeyEvent.META_SYM_ON));
    }

    /**
     * Any modifier other than Alt, Shift or Sym yields false.
     */
    boolean isMetaKeyPressedFlagNecessary(long metaState, int modifier) {
        boolean result = false;

        if (modifier == KeyEvent.META_ALT_ON 
            || modifier == KeyEvent.META_SHIFT_ON
            || modifier == KeyEvent.META_SYM_ON)
        {
            result = (MetaKeyKeyListener.getMetaState(metaState, modifier)
                      != 0);
        }

        return result;
    }


    /**
     * Starts from the modifiers the listener reports as active, not from those the event already
     * carries, then adjusts Alt and Shift.
     */
    KeyEvent updateKeyEvent(long metaState, int keyCode, KeyEvent event) {
        int oldMetaState = event.getMetaState();
        int newMetaState = MetaKeyKeyListener.getMetaState(metaState);
        
        // For DEL and ENTER this block is skipped, so a Shift reported by getMetaState is not
        // removed for those keys.
        if (isMetaKeyPressedFlagNecessary(metaState, KeyEvent.META_ALT_ON)
            && isAltNeededForKeyEvent(keyCode,  event))
        {
            newMetaState |= KeyEvent.META_ALT_ON;
            newMetaState &= ~KeyEvent.META_SHIFT_ON;
        }

        if (isMetaKeyPressedFlagNecessary(metaState, 
                                          KeyEvent.META_SHIFT_ON))
        {
            newMetaState &= ~KeyEvent.META_ALT_ON;
        }
        
        if (isMetaKeyPressedFlagNecessary(metaState, KeyEvent.META_SYM_ON))
        {
            newMetaState |= KeyEvent.META_SYM_ON;
        }
        
        KeyEvent result;
        // Comparing against the event's own meta state avoids creating a new event when nothing
        // changes.
        if (newMetaState == oldMetaState) {
            result = event;
        } else {
            result = createNewKeyEvent(newMetaState, keyCode, event);
        }
        return result;
    }

    boolean isAltNeededForKeyEvent(int keyCode, KeyEvent event) {
        boolean result = true;

        // Only DEL and ENTER make this return false.
        boolean alt = (keyCode == KeyEvent.KEYCODE_DEL
                       || keyCode == KeyEvent.KEYCODE_ENTER);

        if (alt) {
            result = false;
        }

        return result;
    }

    KeyEvent createNewKeyEvent(int metaState, int keyCode, 
                               KeyEvent event) 
    {
        // Copies every field of the original event except its meta state; the key code comes from
        // the event, not from the keyCode parameter.
        return new KeyEvent(event.getDownTime(), event.getEventTime(), 
                            event.getAction(), event.getKeyCode(), 
                            event.getRepeatCount(), metaState, 
                            event.getDeviceId(), event.getScanCode(),
                            event.getFlags());
    }
}
