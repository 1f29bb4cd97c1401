// Stand-in for the Kingdee Cosmic platform: finds the open forms' views by page id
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

	/** The view of an open form, or null. */
	public IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}

	/** Host: a form was opened. */
	public void put(IFormView view) {
		views.put(view.getPageId(), view);
	}

	/** Host: a form was closed. */
	public void remove(String pageId) {
		views.remove(pageId);
	}
}
