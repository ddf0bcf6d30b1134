package com.android.tools.r8;

/**
 * Stand-in for R8's synthetic record base class (R8 emits it when it desugars records; it is not
 * a library served here). Desugared records extend it and supply equals, hashCode and toString
 * themselves, so it carries no members.
 */
public abstract class RecordTag {
    protected RecordTag() {
    }
}
