/*
 * Contract for splitting an HTML content string into ordered content items.
 */
package com.elnovik.fullcontent;

import java.util.List;

public interface FullContentItemProvider {

    List<FullContentItem> provideItems(String content);
}
