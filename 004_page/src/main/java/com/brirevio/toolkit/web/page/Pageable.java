/*
 * Lets any implementing type expose its Paging value through one getter.
 */
package com.brirevio.toolkit.web.page;

public interface Pageable {
    public Paging getPaging();
}
