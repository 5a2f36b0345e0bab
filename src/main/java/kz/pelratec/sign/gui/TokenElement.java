/*
 * Tree element for a token: it shows the token's own name and enables adding by the flag fixed at
 * construction, while the token detail itself can be replaced through setTokenDetail.
 */
package kz.pelratec.sign.gui;

import kz.pelratec.sign.common.TokenDetail;

public class TokenElement extends Element {
    private TokenDetail tokenDetail;
    private final boolean enableAdd;

    public TokenElement(TokenDetail tokenDetail, boolean enableAdd) {
        this.tokenDetail = tokenDetail;
        this.enableAdd = enableAdd;
    }

    public TokenDetail getTokenDetail() {
        return tokenDetail;
    }

    public void setTokenDetail(TokenDetail tokenDetail) {
        this.tokenDetail = tokenDetail;
    }

    @Override
    public boolean isEnableAdd() {
        return enableAdd;
    }

    @Override
    String getName() {
        return tokenDetail.getName();
    }
}
