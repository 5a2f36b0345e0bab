/*
 * Tree element for a storage: it shows the localized name it was given and allows adding a token
 * only when the storage's isToken is false.
 */
package kz.pelratec.sign.gui;

import kz.pelratec.sign.common.StorageDetail;

public class StorageElement extends Element {
    private final StorageDetail storageDetail;
    private final String storageName;

    public StorageElement(StorageDetail storageDetail, String storageName) {
        this.storageDetail = storageDetail;
        this.storageName = storageName;
    }

    @Override
    boolean isEnableAdd() {
        return !storageDetail.getStorage().isToken();
    }

    @Override
    String getName() {
        return storageName;
    }

    public StorageDetail getStorageDetail() {
        return storageDetail;
    }
}
