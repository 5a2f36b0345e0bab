/*
 * Wraps a KeyEntryDetail as an Element. The name comes from the detail, and adding is never
 * allowed. Equality and hashing delegate to the detail, so two wrappers around equal details count
 * as the same key in hash collections.
 */
package kz.pelratec.sign.gui;

import kz.pelratec.sign.common.KeyEntryDetail;

public class KeyEntryElement extends Element {
    private final KeyEntryDetail keyEntryDetail;

    public KeyEntryElement(KeyEntryDetail keyEntryDetail) {
        this.keyEntryDetail = keyEntryDetail;
    }

    /**
     * Key entries are leaves that nothing can be added under.
     */
    @Override
    boolean isEnableAdd() {
        return false;
    }

    public KeyEntryDetail getKeyEntryDetail() {
        return keyEntryDetail;
    }

    @Override
    String getName() {
        return keyEntryDetail.getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Any non-KeyEntryElement, including null, is unequal.
        if(obj instanceof KeyEntryElement) {
            KeyEntryElement k = (KeyEntryElement)obj;
            return keyEntryDetail.equals(k.getKeyEntryDetail());
        }else{
            return false;
        }

    }

    @Override
    public int hashCode() {
        return keyEntryDetail.hashCode();
    }
}
