/*
 * Supplies a piece of text on demand through one provide call.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

public interface TextProvider {
    CharSequence provide();
}
