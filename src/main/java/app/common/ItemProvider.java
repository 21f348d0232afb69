/*
 * Contract for fetching items into a given ItemListResult, returning a Task.
 */
package app.common;

import tasks.Task;

public interface ItemProvider {
   Task fetchItems(ItemListResult items);
}
