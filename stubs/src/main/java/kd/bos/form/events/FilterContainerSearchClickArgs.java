// Stands in for the host platform: arguments of the filter-container search click.
package kd.bos.form.events;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
