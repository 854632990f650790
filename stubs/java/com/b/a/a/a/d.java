package com.b.a.a.a;

/**
 * Stand-in (update-checker library, see com.b.a.a.a_2): the format of the update file.
 */
public enum d {
    JSON
}
