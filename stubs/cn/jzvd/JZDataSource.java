/*
 * Stand-in for cn.jzvd.JZDataSource of the app's customised video player: the URLs of one video
 * (by quality, in insertion order; the first one plays) and its title.
 */
package cn.jzvd;

import java.util.LinkedHashMap;
import java.util.Map;

public class JZDataSource {

    final LinkedHashMap<Object, Object> urlsMap = new LinkedHashMap<>();
    final String title;

    public JZDataSource(String url, String title) {
        urlsMap.put("default", url);
        this.title = title;
    }

    /** Quality to URL. */
    public JZDataSource(Map<?, ?> urls) {
        urlsMap.putAll(urls);
        title = "";
    }

    Object getCurrentUrl() {
        return urlsMap.isEmpty() ? null : urlsMap.values().iterator().next();
    }

    public boolean containsTheUrl(Object url) {
        return url != null && urlsMap.containsValue(url);
    }
}
