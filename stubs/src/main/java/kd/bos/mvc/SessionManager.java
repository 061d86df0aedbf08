// Stand-in for the host platform's page session: the form views open in the current session, by
// page id. A form view registers itself when it opens (register) and is dropped when it closes.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null. */
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }
}
