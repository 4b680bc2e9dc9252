/*
 * Callback that ChmFile.enumerate invokes once per unit that passes its filter.
 */
package com.gallabex.muban.jchmlib;

/** Called by ChmFile.enumerate for each unit it lists. */
public interface ChmEnumerator {
    void enumerate(ChmUnitInfo ui);
}
