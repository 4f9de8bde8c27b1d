/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.standin;

import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.collection.PageMark;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/** Every list and set type: a proxy of that interface over a java.util.List; sets also page through their items. */
final class Lists implements InvocationHandler {
    private final Class<?> type;
    private final List<Object> items;
    private final int pageSize;

    private Lists(Class<?> type, List<Object> items, int pageSize) {
        this.type = type;
        this.items = items;
        this.pageSize = pageSize;
    }

    @SuppressWarnings("unchecked")
    static Object of(Class<?> type, List<?> items, int pageSize) {
        return Proxy.newProxyInstance(Lists.class.getClassLoader(), new Class<?>[] {type}, new Lists(type, (List<Object>) items, pageSize));
    }

    static boolean is(Object o) {
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Lists;
    }

    static List<Object> items(Object proxy) {
        return ((Lists) Proxy.getInvocationHandler(proxy)).items;
    }

    static Class<?> type(Object proxy) {
        return ((Lists) Proxy.getInvocationHandler(proxy)).type;
    }

    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "equals":
                return self == a[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return items.toString();
            // Pages cut up the list already held in memory, so paging never asks the server
            // anything; the library's sets fetch each further page from the server as iteration
            // reaches it.
            case "pageIterator":
                return new Pages();
            default:
                return Obj.invokeOn(items, m, a);
        }
    }

    /** Pages of pageSize items (50 if none was asked for); a mark is the start of the current page. */
    private final class Pages implements PageIterator {
        private int start = -1;

        public boolean nextPage() {
            int next = start < 0 ? 0 : start + size();
            if (next >= items.size()) {
                return false;
            }
            start = next;
            return true;
        }

        private int size() {
            return pageSize > 0 ? pageSize : 50;
        }

        public Object[] getCurrentPage() {
            return start < 0 ? new Object[0] : items.subList(start, Math.min(start + size(), items.size())).toArray();
        }

        public PageMark getPageMark() {
            return new Mark(start);
        }

        public void reset(PageMark mark) {
            start = ((Mark) mark).at;
        }
    }

    private static final class Mark implements PageMark {
        final int at;

        Mark(int at) {
            this.at = at;
        }
    }
}
