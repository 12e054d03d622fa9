/*
 * Builds lookup tables that map hardware key codes to string arrays read from locale-specific
 * resources, and answers queries against them. The constructor and setLanguageSwitcher both take
 * the input locale from the switcher and then call updateKeymap. updateKeymap briefly switches the
 * app configuration to that locale so resource lookups resolve for it, fills the tables only when
 * that locale's support flag is true, then restores the configuration. isValidKey and getKeyMap
 * read one of the two tables, chosen by the shift flag. The tables are static, so every instance
 * shares them and the most recent reload replaces what all instances see.
 */
package com.android.inputmethod.latin;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This is the class which do a mapping key code to symbolic key
 * which will be used in LATINIME.
 * In stead of hardcode the symbolic mapping, load it out of resource
 * files instead, so that keep the tuning for each language separatly.
 */

public class HardwareQwertyMap {
    private static final String TAG = "LatinIME";
    /**
     * Unshifted table, keyed by KeyEvent key code. After a supported reload it holds 28 entries (A
     * through Z, COMMA and 0); after an unsupported reload it is empty.
     */
    private static Map<Integer, String[]> mKeySymTable = new HashMap<Integer, String[]>();
    /**
     * Shifted table, filled in parallel with the unshifted one but with 27 entries, because COMMA
     * has no shifted resource. So a shifted comma lookup misses even when the unshifted one hits.
     */
    private static Map<Integer, String[]> mKeySymShiftTable = new HashMap<Integer, String[]>();
    private LanguageSwitcher mLanguageSwitcher;
    private LatinIME mIme;
    /**
     * Cached support flag, resolved under the input locale at the last reload and not re-read
     * until the next one.
     */
    private boolean mIsHardwareMapSupport;
    /**
     * Locale that updateKeymap swaps into the configuration while reading resources.
     */
    private Locale mInputLocale;
    Context mContext;

    /*
     * Load keymap if support
     */
    public HardwareQwertyMap(Context context, LatinIME ime, LanguageSwitcher switcher){
        mIme = ime;
        mContext = context;
        mLanguageSwitcher = switcher;
        // The locale must be read before updateKeymap runs, since that method resolves resources
        // under it; the switcher must therefore be non-null here.
        mInputLocale = mLanguageSwitcher.getInputLocale();
        updateKeymap();
    }

    /**
     * Only logs and returns the flag cached by the last updateKeymap call; it does not consult
     * resources again.
     */
    public boolean isHardwareInputSupport(){
        if ( mIsHardwareMapSupport ) {
            Log.d(TAG, "Hardware key support for " + mInputLocale.getLanguage());
        }else{
            Log.d(TAG, "Hardware key NOT support for " + mInputLocale.getLanguage());
        }
        return mIsHardwareMapSupport;
    }

    /**
     * Replaces the switcher and reloads. Because the tables are static, this also changes the
     * mappings seen by any other instance.
     */
    public void setLanguageSwitcher(LanguageSwitcher switcher){
        mLanguageSwitcher = switcher;
        mInputLocale = mLanguageSwitcher.getInputLocale();
        updateKeymap();
    }

    /**
     * Reloads both tables and the support flag for mInputLocale. It changes the shared Resources
     * configuration, reads the values, and then switches the configuration back, so resources are
     * resolved under the input locale and not the device locale.
     */
    private void updateKeymap(){
        String[] keymap;
        Resources orig = mContext.getResources();
        Configuration conf = orig.getConfiguration();
        // The current configuration locale is kept here so the final step can put it back after
        // the resource reads.
        Locale saveLocale = conf.locale;
        // temperory update the locale in configuration file  to get the correct resource
        conf.locale = mInputLocale;
        // Applying the changed configuration makes the following getBoolean and getStringArray
        // calls pick the variants qualified for mInputLocale.
        orig.updateConfiguration(conf, null);

        // Read after the locale swap, so a locale whose resources set this flag to false skips all
        // mapping loads below.
        mIsHardwareMapSupport = mContext.getResources().getBoolean(R.bool.hardware_qwerty_support);
        // Both tables are cleared before the flag is tested. An unsupported locale therefore ends
        // with empty tables, so lookups miss and do not return the previous locale's mappings.
        mKeySymTable.clear();
        mKeySymShiftTable.clear();

        // only add the mapping if the locale supports hardware
        if( mIsHardwareMapSupport ){
            //load key mapping from resource
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_a);
            // Each letter key gets its own resource array. For example, KEYCODE_A maps to
            // keymap_keycode_a as resolved for the input locale, so the same key code can yield
            // different symbols per language.
            mKeySymTable.put(KeyEvent.KEYCODE_A, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_b);
            mKeySymTable.put(KeyEvent.KEYCODE_B, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_c);
            mKeySymTable.put(KeyEvent.KEYCODE_C, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_d);
            mKeySymTable.put(KeyEvent.KEYCODE_D, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_e);
            mKeySymTable.put(KeyEvent.KEYCODE_E, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_f);
            mKeySymTable.put(KeyEvent.KEYCODE_F, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_g);
            mKeySymTable.put(KeyEvent.KEYCODE_G, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_h);
            mKeySymTable.put(KeyEvent.KEYCODE_H, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_i);
            mKeySymTable.put(KeyEvent.KEYCODE_I, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_j);
            mKeySymTable.put(KeyEvent.KEYCODE_J, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_k);
            mKeySymTable.put(KeyEvent.KEYCODE_K, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_l);
            mKeySymTable.put(KeyEvent.KEYCODE_L, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_m);
            mKeySymTable.put(KeyEvent.KEYCODE_M, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_n);
            mKeySymTable.put(KeyEvent.KEYCODE_N, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_o);
            mKeySymTable.put(KeyEvent.KEYCODE_O, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_p);
            mKeySymTable.put(KeyEvent.KEYCODE_P, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_q);
            mKeySymTable.put(KeyEvent.KEYCODE_Q, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_r);
            mKeySymTable.put(KeyEvent.KEYCODE_R, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_s);
            mKeySymTable.put(KeyEvent.KEYCODE_S, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_t);
            mKeySymTable.put(KeyEvent.KEYCODE_T, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_u);
            mKeySymTable.put(KeyEvent.KEYCODE_U, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_v);
            mKeySymTable.put(KeyEvent.KEYCODE_V, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_w);
            mKeySymTable.put(KeyEvent.KEYCODE_W, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_x);
            mKeySymTable.put(KeyEvent.KEYCODE_X, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_y);
            mKeySymTable.put(KeyEvent.KEYCODE_Y, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_z);
            mKeySymTable.put(KeyEvent.KEYCODE_Z, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_comma);
            // COMMA is loaded only into the unshifted table; the shifted block below has no
            // matching entry.
            mKeySymTable.put(KeyEvent.KEYCODE_COMMA, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_0);
            mKeySymTable.put(KeyEvent.KEYCODE_0, keymap);

            // The shifted entries follow the same pattern using the _shift arrays. Every array
            // named here must exist for the locale, because a missing one throws before the
            // configuration is restored at the end.
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_a_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_A, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_b_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_B, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_c_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_C, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_d_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_D, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_e_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_E, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_f_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_F, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_g_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_G, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_h_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_H, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_i_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_I, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_j_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_J, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_k_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_K, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_l_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_L, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_m_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_M, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_n_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_N, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_o_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_O, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_p_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_P, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_q_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_Q, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_r_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_R, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_s_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_S, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_t_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_T, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_u_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_U, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_v_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_V, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_w_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_W, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_x_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_X, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_y_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_Y, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_z_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_Z, keymap);
            keymap = mContext.getResources().getStringArray(R.array.keymap_keycode_0_shift);
            mKeySymShiftTable.put(KeyEvent.KEYCODE_0, keymap);
        }

        // restore the original locale
        conf.locale = saveLocale;
        // Putting back the saved locale keeps the rest of the app resolving resources under its
        // original locale after the reload.
        orig.updateConfiguration(conf, null);
    }

    /**
     * Returns whether the table chosen by bShift holds the key code. For example, KEYCODE_COMMA
     * gives true unshifted but false shifted after a supported load, and any key gives false after
     * an unsupported load.
     */
    public boolean isValidKey( int keycode , boolean bShift){
        boolean ret;
        if(!bShift){
            ret = mKeySymTable.containsKey(keycode);
        }else{
            ret = mKeySymShiftTable.containsKey(keycode);
        }
        return ret;
    }

    /**
     * Returns the array stored in the table chosen by bShift, or null when the key code is absent,
     * including every key after an unsupported load. The returned array is the same object held in
     * the shared table, so writing into it changes later lookups.
     */
    public String[] getKeyMap( int keycode , boolean bShift){
        String[] keyMap = null ;
        if(!bShift){
            if(mKeySymTable.containsKey(keycode)){
                keyMap = mKeySymTable.get(keycode);
            }
        }else {
            if(mKeySymShiftTable.containsKey(keycode)){
                keyMap = mKeySymShiftTable.get(keycode);
            }
        }
        return keyMap;
    }
}
