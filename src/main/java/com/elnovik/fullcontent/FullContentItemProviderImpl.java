/*
 * Parses an HTML article with Jsoup and walks the body's child elements depth-first, turning them
 * into an ordered list of content items. Non-blank text nodes are buffered as their parent
 * elements in texts and merged into one text item whenever an image, video or ad must be inserted,
 * and once more at the end. texts and items are instance fields; items is replaced at the start of
 * each call, so each call returns only the items of its own article.
 */
package com.elnovik.fullcontent;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

public class FullContentItemProviderImpl implements FullContentItemProvider {
    private static final int ADS_FREQUENCY = 4;
    private static final int MAX_ADS = 3;

    ArrayList<Node> texts = new ArrayList<>();
    ArrayList<FullContentItem> items = new ArrayList<>();

    @Override
    public List<FullContentItem> provideItems(String content) {
        items = new ArrayList<>();

        Document doc = Jsoup.parse(content);
        Element body = doc.select("body").first();

        // Only head does work, so each node is handled on entry, before its children; the two
        // counters belong to this visitor and last for one call.
        body.children().traverse(new NodeVisitor() {

            int paragraphsCounts = 0;
            int adsCount = 0;

            @Override
            public void head(Node node, int depth) {
                if ("video".equals(node.nodeName())) {
                    // getAllElements includes the video element and its descendants, so attr
                    // returns the first src found among them, such as one on a nested source tag;
                    // a video with no src anywhere adds no item.
                    String path = ((Element) node).getAllElements().attr("src");
                    if (!TextUtils.isEmpty(path)) {
                        flushTexts();
                        items.add(new FullContentItem(path, FullContentItem.TYPE_VIDEO));
                    }
                }
                if ("img".equals(node.nodeName())) {
                    flushTexts();
                    String path = node.attr("src");
                    items.add(new FullContentItem(path, FullContentItem.TYPE_IMAGE));
                } else if (node.nodeName().equals("#text") && !((TextNode) node).isBlank()) {
                    // since nonBlankTextNode.parent() == nonBlankTextNode.parentNode()
                    Element parent = (Element) node.parent();
                    // An element inside one already buffered is part of that element's HTML, and
                    // so are the elements buffered earlier inside this one.
                    if (!texts.contains(parent) && Collections.disjoint(texts, parent.parents())) {
                        texts.removeAll(parent.getAllElements());
                        texts.add(parent);
                        if (increaseCount(node)) paragraphsCounts++;
                    }
                }

                // Checked after every node: with ADS_FREQUENCY 4, the fourth p buffered for its
                // own text since the last ad triggers one, and resetting the count means the next
                // ad needs four more.
                if (addAdItem()) {
                    adsCount++;
                    flushTexts();
                    items.add(new FullContentItem(null, FullContentItem.TYPE_AD));
                    paragraphsCounts = 0;
                }
            }

            @Override
            public void tail(Node node, int depth) {

            }

            boolean addAdItem() {
                return paragraphsCounts % ADS_FREQUENCY == 0 && paragraphsCounts > 0 && adsCount < MAX_ADS;
            }

            boolean increaseCount(Node textNode) {
                Node parent = textNode.parent();
                return parent != null && parent.nodeName().equals("p");
            }
        });
        flushTexts();
        return items;
    }

    private void flushTexts() {
        if (texts.isEmpty()) return;

        StringBuilder sb = new StringBuilder();
        for (Node n : texts) {
            sb.append(n.toString());
        }
        items.add(new FullContentItem(sb.toString(), FullContentItem.TYPE_TEXT));
        texts.clear();
    }
}
