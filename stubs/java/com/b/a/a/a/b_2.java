package com.b.a.a.a;

/**
 * Stand-in (update-checker library, see com.b.a.a.a_2): how an update is offered; a is a dialog.
 */
public enum b_2 {
    a
}
