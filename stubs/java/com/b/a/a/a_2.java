package com.b.a.a;

import android.content.Context;

import com.b.a.a.a.b_2;
import com.b.a.a.a.d;

/**
 * Stand-in for the entry point of an outside update-checker library (obfuscated names kept as
 * GameEntry2Activity calls them; no registry serves it). Only the fields the app sets: a the
 * context, c_3 how an update is offered, d_3 the format of the update file, e a value the app
 * leaves unset, f the update file's URL, g a count the app sets to 3 and this stand-in does not
 * use, o the running check.
 */
public class a_2 {
    public Context a;
    public b_2 c_3;
    public d d_3;
    public String e;
    public String f;
    public int g;
    public i.a_2 o;

    public a_2(Context context) {
        a = context;
    }
}
