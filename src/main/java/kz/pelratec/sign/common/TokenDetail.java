/*
 * Describes a token by its name and id, plus a list of its key entries that is attached after
 * construction through the setter.
 */
package kz.pelratec.sign.common;

import java.util.List;

public class TokenDetail {

    private final String name;
    private final String id;
    /**
     * Null until setEntries is called.
     */
    private List<KeyEntryDetail> entries;

    public TokenDetail(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public List<KeyEntryDetail> getEntries() {
        return entries;
    }

    public void setEntries(List<KeyEntryDetail> entries) {
        this.entries = entries;
    }

    @Override
    public boolean equals(Object obj) {
        // Only names are compared, so tokens with different ids or entries still count as equal.
        if (obj instanceof TokenDetail) {
            return name.equals(((TokenDetail) obj).getName());
        }
        return false;
    }
}
