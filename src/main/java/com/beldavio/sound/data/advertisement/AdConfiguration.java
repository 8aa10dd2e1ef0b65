package com.beldavio.sound.data.advertisement;

import java.io.Serializable;
import java.util.List;

/**
 * The application's ad setup: the ad service account and the ad pages it serves. It is written
 * to a file as a whole, so every field must stay serializable.
 */
public class AdConfiguration implements Serializable {
    /**
     * Changing this number makes configuration files written before the change fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String application;
    private int accountId;
    /**
     * The list must be a serializable implementation, such as ArrayList, or writing the
     * configuration fails.
     */
    private List<AdPage> adPages;

    public void setApplication(String application) {
        this.application = application;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setAdPages(List<AdPage> adPages) {
        this.adPages = adPages;
    }

    /**
     * Returns the first page with this key, or null when there is none.
     */
    public AdPage getAdPage(PageKey pageKey) {
        if (adPages != null) {
            for (AdPage adPage : adPages) {
                // Keys are compared with ==, so only the same instance matches.
                if (adPage.getPageKey() == pageKey) {
                    return adPage;
                }
            }
        }
        // Having no pages gives null, the same as having no match.
        return null;
    }
}
