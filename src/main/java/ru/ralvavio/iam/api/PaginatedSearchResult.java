/*
 * One page of search results, with its items, an overall totalCount, the page number and a
 * pageFromServer flag.
 */
package ru.ralvavio.iam.api;

import java.util.List;

public class PaginatedSearchResult<T> {

    public List<T> items;
    public int totalCount;

    public int page;
    public boolean pageFromServer;
}
