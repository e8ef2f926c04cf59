/*
 * Contract for sharing either a web page, described by title, link, summary and image, or a single
 * image by URL.
 */
package com.soldatia.b8.open;

public interface OpenShare {
    void doShareWebPage(String title, String targetUrl, String summary, String imageUrl);

    void doShareImage(String imageUrl);
}
