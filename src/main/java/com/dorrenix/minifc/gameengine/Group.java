/*
 * Base state for a drawable group held by a Scene: type and status codes, position, size,
 * visibility, a name buffer and the owning scene, which Scene.addGroup fills in.
 */
package com.dorrenix.minifc.gameengine;

import com.dorrenix.minifc.ministl.StrBuf;

public abstract class Group {
    public static final int GROUP_SPRITE = 0;
    public static final int GROUP_2D = 1;
    public static final int GROUP_3D = 2;
    public static final int GROUP_AWT = 3;

    //common states
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_BRIGHT = 1;

    public int groupType;
    public int status;
    public boolean visible;
    public int x, y, z;
    public int width, height;
    public StrBuf name;
    public Object userDefined;

    public Scene container;

    public Group() {
        visible = true;
        status = STATUS_NORMAL;
        name = StrBuf.newInstance();
    }

    public void destruct() {
        if (name != null) {
            name.destruct();
            name = null;
        }
        container = null;
    }

    /**
     * A String argument matches by name, which lets the scene's group list find groups by name;
     * any other object matches only by identity.
     */
    public boolean equals(Object o) {
        if (o instanceof String) {
            return name.compareTo((String) o) == 0;
        }
        return this == o;
    }

    public int hashCode() {
        return super.hashCode();
    }
}
